package com.nimbusds.openid.connect.provider.token.grants;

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
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.oauth2.sdk.assertions.jwt.JWTAssertionDetailsVerifier;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.JWKUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

/**
 * JSON Web Token (JWT) bearer assertion grant validator.
 */
@ThreadSafe
public class JWTGrantValidator {
	
	
	/**
	 * The JWT bearer assertion claims set verifier.
	 */
	private final JWTAssertionDetailsVerifier claimsSetVerifier;
	
	
	/**
	 * Creates a new verifier for JSON Web Token (JWT) bearer assertions.
	 *
	 * @param opIdentifier  The OpenID provider (OP) identifier. Must not
	 *                      be {@code null}.
	 * @param tokenEndpoint The OpenID provider (OP) token endpoint. Must
	 *                      not be {@code null}.
	 */
	public JWTGrantValidator(final Issuer opIdentifier, final URI tokenEndpoint) {
		
		// A set of two audiences, so a JWT addressed to either the OP identifier or the token
		// endpoint is accepted.
		claimsSetVerifier = new JWTAssertionDetailsVerifier(
			new HashSet<>(Arrays.asList(
				new Audience(opIdentifier),
				new Audience(tokenEndpoint))));
	}
	
	
	/**
	 * Verifies the specified JWT claims set, with the OP identifier and
	 * the token endpoint as accepted audiences.
	 *
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 *
	 * @throws BadJWTException If the JWT claims set is rejected.
	 */
	public void verify(final JWTClaimsSet jwtClaimsSet)
		throws BadJWTException {
		
		claimsSetVerifier.verify(jwtClaimsSet);
	}
	
	
	/**
	 * Creates a JWK matcher for the specified JWS header key type and
	 * optional key ID.
	 *
	 * @param jwsHeader The JWS header to determine the key type and ID.
	 *                  Must not be {@code null}.
	 *
	 * @return A corresponding JWK matcher, {@code null} if the key type
	 *         could not be determined or is unsupported.
	 */
	public static JWKMatcher createJWKMatcher(final JWSHeader jwsHeader) {
		
		// Determine the key type
		JWKMatcher.Builder builder = new JWKMatcher.Builder();
		
		// HMAC algorithms fall to the else branch and get null; the key selector handles them
		// before calling this method.
		if (JWSAlgorithm.Family.RSA.contains(jwsHeader.getAlgorithm())) {
			// RSA key
			builder.keyType(KeyType.RSA);
		} else if (JWSAlgorithm.Family.EC.contains(jwsHeader.getAlgorithm())) {
			// EC key
			builder.keyType(KeyType.EC);
		} else {
			// Unsupported or shared key, for the latter use the HMAC secret
			return null;
		}
		
		// If a key ID was specified add it too to the matcher
		if (jwsHeader.getKeyID() != null) {
			// With a key ID only keys carrying it match; without one any key of the type may
			// match.
			builder.keyID(jwsHeader.getKeyID());
		}
		
		return builder.build();
	}
	
	
	/**
	 * Creates a JSON Web Signature (JWS) key selector for the specified
	 * client information. The key selector will extract the JWS algorithm
	 * from the provided JWS header:
	 *
	 * <ul>
	 *     <li>If the JWS algorithm is HMAC SHA-2 the key selector will
	 *         enforce the client secret, stored as the {@code
	 *         client_secret} claim in the {@link ClientInformation}
	 *         instance.
	 *     <li>For all other JWS algorithms the key selector will enforce
	 *         an RSA or ECDSA public key from the client's JWK set (if
	 *         available).
	 * </ul>
	 *
	 * <p>The key selector returns {@code null} if the JWS algorithm is
	 * unsupported, or if a suitable key for the alg couldn't be found
	 * from the client information.
	 *
	 * @param clientInfo The client information. Must not be {@code null}.
	 *
	 * @return A JWS key selector for the specified client information.
	 */
	public static JWSKeySelector createJWSKeySelector(final ClientInformation clientInfo) {
		
		// Captures clientInfo and ignores the security context, which validateSelfIssued passes as
		// null.
		return (header, context) -> {
			
			if (JWSAlgorithm.Family.HMAC_SHA.contains(header.getAlgorithm())) {
				
				// HMAC secret based signature
				Secret clientSecret = clientInfo.getSecret();
				
				if (clientSecret == null) {
					// Returning null, here and below, makes DefaultJWTProcessor reject the JWT
					// with BadJOSEException.
					return null;
				}
				
				// The HMAC verification key is the raw client secret bytes.
				return Collections.singletonList(
					new SecretKeySpec(clientSecret.getValueBytes(), "HMAC"));
			}
			
			// Try public RSA or EC key match by kid / type
			JWKSet jwkSet = clientInfo.getMetadata().getJWKSet();
			
			// Without registered keys, RSA or EC signed assertions cannot be verified for this
			// client.
			if (jwkSet == null || jwkSet.getKeys().isEmpty()) {
				return null;
			}
			
			final JWKMatcher jwkMatcher = createJWKMatcher(header);
			
			if (jwkMatcher == null) {
				return null;
			}
			
			// Without a key ID several keys may match; all are returned and the processor tries
			// each.
			List<JWK> jwkMatches = new JWKSelector(jwkMatcher).select(jwkSet);
			
			if (jwkMatches.isEmpty()) {
				
				return null;
			}
			
			// Convert the matching public JWKs to Java public keys
			try {
				return JWKUtils.convertPublicKeys(jwkMatches);
				
			} catch (JOSEException e) {
				
				// A bad registered key is logged and treated as no match, so the grant fails as a
				// bad signature rather than a server error.
				ProviderLoggers.TOKEN_LOG.error("[OP6015] Bad registered public JWK for client {}: {}", clientInfo.getID(), e.getMessage());
				
				return null;
			}
		};
	}
	
	
	/**
	 * Validates the specified JWT grant for a self-issued assertion.
	 * This method MUST be invoked only when the {@code iss} claim matches
	 * the client ID of the specified client.
	 *
	 * @param signedJWT  The signed JWT to validate.
	 * @param clientInfo The client information.
	 *
	 * @throws BadJOSEException If the signed JWT is rejected.
	 */
	public void validateSelfIssued(final SignedJWT signedJWT,
				       final ClientInformation clientInfo)
		throws BadJOSEException {
		
		// This guarantees the signature is client-based
		final DefaultJWTProcessor<?> jwtProcessor = new DefaultJWTProcessor<>();
		// A new processor per call, so no mutable state is shared between threads.
		jwtProcessor.setJWSKeySelector(createJWSKeySelector(clientInfo));
		
		// Verify the claims too
		jwtProcessor.setJWTClaimsVerifier(claimsSetVerifier);
		
		// May throw BadJOSEException
		
		final JWTClaimsSet claimsSet;
		try {
			// The claims verifier runs again after the signature check. A JOSEException is wrapped
			// as an unchecked ProviderException, not reported as a rejected grant.
			claimsSet = jwtProcessor.process(signedJWT, null);
		} catch (JOSEException e) {
			// Should never occur
			throw new ProviderException(e.getMessage(), e);
		}
		
		assert claimsSet != null;
		// Enforces this method's precondition only when Java assertions are enabled.
		assert claimsSet.getIssuer().equals(clientInfo.getID().getValue());
		
		// OK, signature valid, claims verified, assert is self-issued to the client
	}
}
