package com.nimbusds.openid.connect.provider.token.grants.validators;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.oauth2.sdk.assertions.saml2.BadSAML2AssertionException;
import com.nimbusds.oauth2.sdk.assertions.saml2.SAML2AssertionDetails;
import com.nimbusds.oauth2.sdk.assertions.saml2.SAML2AssertionValidator;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.JWKUtils;

import java.security.Key;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.xmlsec.signature.Signature;

/**
 * SAML 2.0 assertion grant validator.
 */
@ThreadSafe
public class SAML2AssertionGrantValidator {


	/**
	 * The supported RSA SHA-2 signature algorithms.
	 */
	public static final Set<String> SIGNATURE_RSA_SHA2_ALGS;


	/**
	 * The supported EC SHA-2 signature algorithms.
	 */
	public static final Set<String> SIGNATURE_EC_SHA2_ALGS;


	/**
	 * The supported HMAC SHA-2 signature algorithms.
	 */
	public static final Set<String> HMAC_SHA2_ALGS;


	/**
	 * Bad SAML 2.0 assertion exception. Avoid propagation of the root
	 * cause to the client due to security considerations.
	 */
	private static final BadSAML2AssertionException BAD_SAML_2_ASSERTION_EXCEPTION =
		new BadSAML2AssertionException("Bad SAML 2.0 assertion signature / HMAC");


	/**
	 * The RSA key selector for initialising the signature verifier.
	 */
	private static final JWKSelector RSA_JWK_SELECTOR;


	/**
	 * The EC key selector for initialising the signature verifier.
	 */
	private static final JWKSelector EC_JWK_SELECTOR;


	static {
		// Insertion order keeps the algorithms listed from SHA-256 up, and each set is wrapped
		// unmodifiable so these public constants can't be changed by callers.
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

		// Matches only public RSA keys whose use is signature or left unset; keys marked for
		// encryption are skipped.
		RSA_JWK_SELECTOR = new JWKSelector(
			new JWKMatcher.Builder()
			.publicOnly(true)
			.keyType(KeyType.RSA)
			.keyUses(KeyUse.SIGNATURE, null)  // or unspecified use
			.build());

		EC_JWK_SELECTOR = new JWKSelector(
			new JWKMatcher.Builder()
			.publicOnly(true)
			.keyType(KeyType.EC)
			.keyUses(KeyUse.SIGNATURE, null)  // or unspecified use
			.build());
	}


	/**
	 * Verifies the SAML 2.0 assertion's audience and timestamp against
	 * the specified expectation. Issuer and HMAC / signature
	 * verification will not be performed.
	 *
	 * @param samlDetails The SAML 2.0 assertion details to validate.
	 *                    Must not be {@code null}.
	 * @param expAud      The expected audience to verify. Must not be
	 *                    {@code null}.
	 *
	 * @throws BadSAML2AssertionException If the audience or timestamp
	 *                                    combination is invalid.
	 */
	public void initialVerify(final SAML2AssertionDetails samlDetails,
				  final ExpectedAssertionAudience expAud)
		throws BadSAML2AssertionException {

		// Initial audience and timestamp check, skip signature
		expAud.toSAML2AssertionDetailsVerifier().verify(samlDetails);
	}


	/**
	 * Validates the specified SAML 2.0 assertion, requiring its
	 * signature / HMAC to be produced for the client with the specified
	 * client ID and an expected recipient or audience (depending on the
	 * receipt case).
	 *
	 * @param assertion The SAML 2.0 assertion to validate. Must not be
	 *                  {@code null}.
	 * @param expAud    The expected audience to verify. Must not be
	 *                  {@code null}.
	 * @param client    The informed client. Must not be {@code null}.
	 *
	 * @throws BadSAML2AssertionException If validation failed.
	 */
	public void validateSelfIssued(final Assertion assertion,
				       final ExpectedAssertionAudience expAud,
				       final ClientInformation client)
		throws BadSAML2AssertionException {

		Signature xmlSig = assertion.getSignature();

		// Require a signature / HMAC
		if (xmlSig == null) {
			throw new BadSAML2AssertionException("SAML 2.0 assertion has no XML signature / HMAC");
		}

		// Get the key type to use based on the signature algorithm URI
		KeyType keyType;

		// The algorithm URI alone decides the key source. RSA and EC keys come from the client's
		// registered JWK set and HMAC keys from the client secret. A URI outside the three sets is
		// rejected before any key is looked up.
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

			JWKSet jwkSet = client.getMetadata().getJWKSet();

			// Require valid public RSA / EC keys for signature verification
			if (jwkSet == null || jwkSet.getKeys().isEmpty()) {
				ProviderLoggers.TOKEN.info("[OP6211] Couldn't validate SAML 2.0 assertion signature: No public RSA / EC keys registered for client {}", LogSanitizer.sanitize(client.getID()));
				// Thrown as the same generic exception as a bad signature, so the client can't
				// tell a missing key from a wrong one. The detail goes only to the log.
				throw BAD_SAML_2_ASSERTION_EXCEPTION;
			}

			// May be empty if the set holds only keys of another type, private or encryption keys. The loop
			// below then runs zero times and validation fails.
			List<JWK> jwkMatches = (KeyType.RSA.equals(keyType) ? RSA_JWK_SELECTOR : EC_JWK_SELECTOR).select(jwkSet);

			try {
				keyCandidates = JWKUtils.convertPublicKeys(jwkMatches);
			} catch (JOSEException e) {
				// A key that can't be converted is reported as a provider error, not as a bad
				// assertion.
				throw new ProviderException(e.getMessage(), e);
			}

		} else if (KeyType.OCT.equals(keyType)) {

			// Require non-expired client secret for HMAC verification
			Secret clientSecret = client.getSecret();

			// An expired secret is treated the same as no secret.
			if (clientSecret == null || clientSecret.expired()) {
				ProviderLoggers.TOKEN.info("[OP6212] Couldn't validate SAML 2.0 assertion HMAC: No / expired secret for client {}", LogSanitizer.sanitize(client.getID()));
				throw BAD_SAML_2_ASSERTION_EXCEPTION;
			}

			SecretKey hmacVerifierKey = new SecretKeySpec(clientSecret.getValueBytes(), "HmacSha");  // JWSAlgorithm.getMACAlgorithm

			keyCandidates = Collections.singletonList(hmacVerifierKey);

		} else if (KeyType.EC.equals(keyType)) {
			throw new BadSAML2AssertionException("Unsupported SAML 2.0 assertion XML signature algorithm: " + xmlSig.getSignatureAlgorithm());
		} else {
			throw new AssertionError();
		}

		boolean success = false;

		// Tries each candidate in order and stops at the first that validates. Each attempt checks
		// the issuer (the client ID), audience and timestamps as well as the signature. With three
		// RSA keys where the second matches, only the first failure is logged, as "key candidate
		// 1".
		for (int i=0; i<keyCandidates.size(); i++) {

			Key key = keyCandidates.get(i);

			try {
				SAML2AssertionDetails jwtGrant = new SAML2AssertionValidator(expAud.toSAML2AssertionDetailsVerifier())
					.validate(assertion, new Issuer(client.getID()), key);

				if (jwtGrant != null) {
					// signature check ok
					success = true;
					break;
				}

			} catch (BadSAML2AssertionException e) {

				// Candidate numbers in the log are 1-based.
				if (keyCandidates.size() == 1) {
					ProviderLoggers.TOKEN.debug("[OP6213] Bad SAML 2.0 assertion signature / HMAC for client {}: {}", LogSanitizer.sanitize(client.getID()), e.getMessage());
				} else {
					ProviderLoggers.TOKEN.debug("[OP6213] Bad SAML 2.0 assertion signature / HMAC for client {} with key candidate {}: {}", LogSanitizer.sanitize(client.getID()), i+1, e.getMessage());
				}
			}
		}

		// Reached when every candidate failed or there were none.
		if (! success) {
			throw BAD_SAML_2_ASSERTION_EXCEPTION;
		}
	}
}
