package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.oauth2.sdk.assertions.saml2.BadSAML2AssertionException;
import com.nimbusds.oauth2.sdk.assertions.saml2.SAML2AssertionDetails;
import com.nimbusds.oauth2.sdk.assertions.saml2.SAML2AssertionDetailsVerifier;
import com.nimbusds.oauth2.sdk.assertions.saml2.SAML2AssertionValidator;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.JWKUtils;

import java.net.URI;
import java.security.Key;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.signature.Signature;

/**
 * SAML 2.0 assertion grant validator.
 */
@ThreadSafe
public class SAML2AssertionGrantValidator {
	
	
	/**
	 * RSA-based XML signature algorithms for SAML 2.0 assertions.
	 */
	public static final Set<String> SIGNATURE_RSA_SHA2_ALGS;
	
	
	/**
	 * ECDSA-based XML signature algorithms for SAML 2.0 assertions.
	 */
	public static final Set<String> SIGNATURE_EC_SHA2_ALGS;
	
	
	/**
	 * HMAC-based XML signature algorithms for SAML 2.0 assertions.
	 */
	public static final Set<String> HMAC_SHA2_ALGS;
	
	
	static {
		// Algorithm URIs are matched by exact string. Insertion order is kept and the sets are
		// unmodifiable.
		Set<String> rsaAlgs = new LinkedHashSet<>();
		rsaAlgs.add("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		rsaAlgs.add("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
		rsaAlgs.add("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
		SIGNATURE_RSA_SHA2_ALGS = Collections.unmodifiableSet(rsaAlgs);
		
		Set<String> ecAlgs = new LinkedHashSet<>();
		ecAlgs.add("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");
		ecAlgs.add("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384");
		ecAlgs.add("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");
		SIGNATURE_EC_SHA2_ALGS = Collections.unmodifiableSet(ecAlgs);
		
		Set<String> hmacAlgs = new LinkedHashSet<>();
		hmacAlgs.add("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256");
		hmacAlgs.add("http://www.w3.org/2001/04/xmldsig-more#hmac-sha384");
		hmacAlgs.add("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512");
		HMAC_SHA2_ALGS = Collections.unmodifiableSet(hmacAlgs);
	}
	
	
	/**
	 * Bad assertion exception.
	 */
	private static final BadSAML2AssertionException BAD_SAML_2_ASSERTION_EXCEPTION = new BadSAML2AssertionException("Bad SAML 2.0 assertion signature / HMAC");

	
	/**
	 * Public RSA JWK selector.
	 */
	private static final JWKSelector RSA_JWK_SELECTOR;
	
	
	static {
		// Selects public RSA keys whose use is either signature or not set; keys marked for
		// encryption are skipped.
		RSA_JWK_SELECTOR  = new JWKSelector(new JWKMatcher.Builder()
			.publicOnly(true)
			.keyType(KeyType.RSA)
			.keyUses(KeyUse.SIGNATURE, null)
			.build());
	}

	
	/**
	 * Public EC JWK selector.
	 */
	private static final JWKSelector EC_JWK_SELECTOR = new JWKSelector(new JWKMatcher.Builder()
		.publicOnly(true)
		.keyType(KeyType.EC)
		.keyUses(KeyUse.SIGNATURE, null)
		.build());

	
	/**
	 * SAML 2.0 assertion validator.
	 */
	private final SAML2AssertionValidator saml2AssertionValidator;

	
	/**
	 * Creates a new SAML 2.0 assertion grant validator.
	 *
	 * @param opIdentifier  The OpenID provider identifier. Must not be
	 *                      {@code null}.
	 * @param tokenEndpoint The OpenID provider token endpoint. Must not
	 *                      be {@code null}.
	 */
	public SAML2AssertionGrantValidator(final Issuer opIdentifier, final URI tokenEndpoint) {
		
		// Expected SAML 2.0 audience values
		Set<Audience> expectedAudienceValues = new HashSet<>(Arrays.asList(new Audience(opIdentifier), new Audience(tokenEndpoint)));
		
		// Base verifier
		SAML2AssertionDetailsVerifier detailsVerifier = new SAML2AssertionDetailsVerifier(expectedAudienceValues);
		
		// Core verifier
		saml2AssertionValidator = new SAML2AssertionValidator(detailsVerifier);
	}
	

	/**
	 * Performs an initial verification of the specified SAML 2.0
	 * assertion details according to the configured verifier.
	 *
	 * @param assertionDetails The details to verify. Must not be
	 *                         {@code null}.
	 *
	 * @throws BadSAML2AssertionException If a problem was detected with
	 *                                    the SAML 2.0 assertion.
	 */
	public void initialVerify(final SAML2AssertionDetails assertionDetails)
		throws BadSAML2AssertionException {
		
		// Checks only the assertion details against the expected audiences (OP identifier or token
		// endpoint), not the XML signature.
		saml2AssertionValidator.getDetailsVerifier().verify(assertionDetails);
	}
	
	
	/**
	 * Validates a self-issued SAML 2.0 assertion, where the client 
	 * (Relying Party) signs the assertion with its private EC / RSA or
	 * the shared HMAC secret upon registration.
	 *
	 * @param assertion  The self-issued assertion. Must not be
	 *                   {@code null}.
	 * @param clientInfo The client information (Relying Party).
	 *
	 * @throws BadSAML2AssertionException If a problem was detected with
	 *                                    the XML signature / HMAC.
	 */
	public void validateSelfIssued(final Assertion assertion, final ClientInformation clientInfo)
		throws BadSAML2AssertionException {
		
		KeyType keyType;
		
		Signature xmlSig = assertion.getSignature();
		
		if (xmlSig == null) {
			throw new BadSAML2AssertionException("SAML 2.0 assertion has no XML signature / HMAC");
		}
		
		// The signature algorithm URI decides where the candidate keys come from. An unlisted
		// algorithm is rejected before any key is looked up.
		if (SIGNATURE_RSA_SHA2_ALGS.contains(xmlSig.getSignatureAlgorithm())) {
			
			keyType = KeyType.RSA;
			
		} else if (SIGNATURE_EC_SHA2_ALGS.contains(xmlSig.getSignatureAlgorithm())) {
		
			keyType = KeyType.EC;
			
		} else if (HMAC_SHA2_ALGS.contains(xmlSig.getSignatureAlgorithm())) {
		
			keyType = KeyType.OCT;
			
		} else {
			throw new BadSAML2AssertionException("Unsupported SAML 2.0 assertion XML signature algorithm: " + xmlSig.getSignatureAlgorithm());
		}
		
		List<? extends Key> keyCandidates;
		
		if (KeyType.RSA.equals(keyType) || KeyType.EC.equals(keyType)) {
			
			// Will try matching public RSA / EC key to validate signature
			JWKSet jwkSet = clientInfo.getMetadata().getJWKSet();
			
			// A missing or empty JWK set fails with the shared generic exception, so the caller
			// sees the same message as for a bad signature.
			if (jwkSet == null || jwkSet.getKeys().isEmpty()) {
				
				ProviderLoggers.TOKEN_LOG.info("[OP6211] Couldn't validate SAML 2.0 assertion signature: No public RSA / EC keys registered for client {}", clientInfo.getID());
				throw BAD_SAML_2_ASSERTION_EXCEPTION;
			}
			
			// This may match no keys; the loop below then runs zero times and the assertion is
			// rejected.
			List<JWK> jwkMatches = (KeyType.RSA.equals(keyType) ? RSA_JWK_SELECTOR : EC_JWK_SELECTOR).select(jwkSet);
			
			try {
				keyCandidates = JWKUtils.convertPublicKeys(jwkMatches);
				
			} catch (JOSEException e) {
				// A key conversion failure is a provider error, not a bad assertion, so it is not
				// reported as a client fault.
				throw new ProviderException(e.getMessage(), e);
			}
			
		} else if (KeyType.OCT.equals(keyType)) {
			
			// Will try shared secret to validate HMAC
			Secret clientSecret = clientInfo.getSecret();
			
			// An expired secret is handled the same as no secret.
			if (clientSecret == null || clientSecret.expired()) {
				
				ProviderLoggers.TOKEN_LOG.info("[OP6212] Couldn't validate SAML 2.0 assertion HMAC: No / expired secret for client {}", clientInfo.getID());
				throw BAD_SAML_2_ASSERTION_EXCEPTION;
			}
			
			// The shared secret is the only candidate key for HMAC.
			keyCandidates = Collections.singletonList(new SecretKeySpec(clientSecret.getValueBytes(), "HmacSha"));
			
		} else {
			throw new AssertionError();
		}
		
		boolean success = false;
		
		// Candidates are tried in order and the first that validates ends the search. A failure
		// with one key is logged and the next key is tried.
		for (int i=0; i<keyCandidates.size(); i++) {
			
			Key key = keyCandidates.get(i);
		
			try {
				// For a self-issued assertion the client ID is also the expected issuer.
				if (saml2AssertionValidator.validate(assertion, new Issuer(clientInfo.getID()), key) != null) {
					success = true;
					break;
				}
			} catch (BadSAML2AssertionException e) {
				
				if (keyCandidates.size() == 1) {
					ProviderLoggers.TOKEN_LOG.debug("[OP6213] Bad SAML 2.0 assertion signature / HMAC for client {}: {}", clientInfo.getID(), e.getMessage());
				} else {
					// The candidate number in the log is 1-based, e.g. the second key is logged as
					// 2.
					ProviderLoggers.TOKEN_LOG.debug("[OP6213] Bad SAML 2.0 assertion signature / HMAC for client {} with key candidate {}: {}", clientInfo.getID(), i + 1, e.getMessage());
				}
			}
		}
		
		// Every failure path ends in the same shared exception, whose message doesn't say which
		// check failed.
		if (! success)
			throw BAD_SAML_2_ASSERTION_EXCEPTION;
	}
}
