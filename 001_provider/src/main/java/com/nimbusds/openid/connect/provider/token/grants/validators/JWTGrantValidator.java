package com.nimbusds.openid.connect.provider.token.grants.validators;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.JWKUtils;

import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JWT bearer assertion grant validator / verifier.
 */
@ThreadSafe
public class JWTGrantValidator {
	
	
	/**
	 * Performs an initial verification of a JWT grant.
	 *
	 * @param claimsSet      The JWT claims set. Must not be {@code null}.
	 * @param expAud         The expected audience for the assertion.
	 *                       Must not be {@code null}.
	 *
	 * @throws BadJWTException The JWT is not valid for the specified
	 *                         expected audience.
	 */
	public void verify(final JWTClaimsSet claimsSet, final ExpectedAssertionAudience expAud)
		throws BadJWTException {
		
		// Only the claims are checked here; the signature is checked separately in
		// validateSelfIssued.
		expAud.toJWTAssertionDetailsVerifier().verify(claimsSet, null);
	}
	
	
	/**
	 * Creates a JWK selector matcher based on the specified header.
	 *
	 * @param header The header. Must not be {@code null}.
	 *
	 * @return The JWK selector matcher, {@code null} if the algorithm is
	 *         not supported.
	 */
	public static @Nullable JWKMatcher createJWKMatcher(final JWSHeader header) {
		
		JWKMatcher.Builder builder = new JWKMatcher.Builder();
		
		// Only RSA and EC JWS algorithms get a matcher; HMAC and any other family return null, and
		// the caller treats that as having no key.
		if (JWSAlgorithm.Family.RSA.contains(header.getAlgorithm())) {
			builder.keyType(KeyType.RSA);
		} else if (JWSAlgorithm.Family.EC.contains(header.getAlgorithm())) {
			builder.keyType(KeyType.EC);
		} else {
			return null;
		}
		
		// Without a kid in the header, every key of the matching type is a candidate.
		if (header.getKeyID() != null) {
			builder.keyID(header.getKeyID());
		}
		
		return builder.build();
	}
	
	
	/**
	 * Creates a JWS key selector based on the specified client
	 * information.
	 *
	 * @param clientInfo The OpenID client information. Must not be
	 *                   {@code null}.
	 *
	 * @return The JWS key selector.
	 */
	public static JWSKeySelector createJWSKeySelector(final ClientInformation clientInfo) {
		
		return (header, context) -> {
			// For HMAC algorithms the shared client secret is the key, so no registered JWK set is
			// consulted.
			if (JWSAlgorithm.Family.HMAC_SHA.contains(header.getAlgorithm())) {
				// Use client secret for HMAC algorithms for client matching JWT assertions
				Secret clientSecret = clientInfo.getSecret();
				if (clientSecret == null) {
					// Returning null means there is no candidate key, so processing of the JWT
					// fails.
					return null;
				}
				return Collections.singletonList(new SecretKeySpec(clientSecret.getValueBytes(), "HMAC"));
			} else {
				// Use registered JWK set for asymmetric algorithms
				JWKSet jwkSet = clientInfo.getMetadata().getJWKSet();
				if (jwkSet == null || jwkSet.getKeys().isEmpty()) {
					// no key(s) available for the JWS header
					return null;
				}
				// A JWK set is registered, but the header algorithm may still have no matching key
				// type.
				JWKMatcher jwkMatcher = createJWKMatcher(header);
				if (jwkMatcher == null) {
					// no matcher for the JWS header
					return null;
				}
				List<JWK> jwkMatches = new JWKSelector(jwkMatcher).select(jwkSet);
				if (jwkMatches.isEmpty()) {
					// no key(s) available for the JWS header
					return null;
				}
				try {
					return JWKUtils.convertPublicKeys(jwkMatches);
				} catch (JOSEException e) {
					// A registered key that cannot be converted is logged as an error and treated
					// as if no key were available.
					ProviderLoggers.TOKEN.error("[OP6015] Bad registered public JWK for client {}: {}", LogSanitizer.sanitize(clientInfo.getID()), e.getMessage());
					return null;
				}
			}
		};
	}
	
	
	/**
	 * Verifies a self-issued (client matched) JWT bearer assertion
	 * grant. This method is not full-featured and throws an exception
	 * if the assertion can't be successfully verified for any reason.
	 *
	 * @param jwt        The asserted JWT. Must not be {@code null}.
	 * @param expAud     The expected audience for the assertion. Must
	 *                   not be {@code null}.
	 * @param clientInfo The claiming client information. Must not be
	 *                   {@code null}.
	 *
	 * @throws BadJOSEException   The JWT grant is not valid for the
	 *                            expected audience or the JWS validation
	 *                            failed for any reason.
	 */
	public void validateSelfIssued(final SignedJWT jwt,
				       final ExpectedAssertionAudience expAud,
				       final ClientInformation clientInfo)
		throws BadJOSEException {
		
		DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();

		// Keys come only from the claiming client's secret or registered JWK set, so an assertion
		// can pass only if that client signed it.
		processor.setJWSKeySelector(createJWSKeySelector(clientInfo));

		processor.setJWTClaimsSetVerifier(expAud.toJWTAssertionDetailsVerifier());
		
		JWTClaimsSet validAssertionJWTClaims;
		
		try {
			validAssertionJWTClaims = processor.process(jwt, null);
			
		} catch (JOSEException e) {
			// JOSEException signals a processing fault, not a bad assertion, so it is rethrown as
			// a provider error instead of BadJOSEException.
			throw new ProviderException(e.getMessage(), e);
		}
		
		assert validAssertionJWTClaims != null;
		// The issuer is expected to equal the client ID because this path is reached only for
		// client-matched assertions.
		assert validAssertionJWTClaims.getIssuer().equals(clientInfo.getID().getValue());
	}
}
