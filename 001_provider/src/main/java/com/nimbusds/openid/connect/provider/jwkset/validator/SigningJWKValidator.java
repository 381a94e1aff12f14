package com.nimbusds.openid.connect.provider.jwkset.validator;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.Ed25519Signer;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.JWSVerifier;

import java.security.Provider;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Signing JWK validator.
 */
public final class SigningJWKValidator {


	/**
	 * If the specified RSA JWK is suitable for signing it is tested
	 * by signing and verifying a test JWS.
	 *
	 * @param jwk            The RSA JWK to validate. It must have a
	 *                       private part. Must not be {@code null}.
	 * @param signProvider   The JCA provider for signing (e.g. of a
	 *                       PKCS#11 key), {@code null} for the default.
	 * @param verifyProvider The JCA provider for verification,
	 *                       {@code null} for the default.
	 *
	 * @throws JOSEException If the RSA JWK validation failed.
	 */
	public static void testSignAndVerify(final RSAKey jwk, final @Nullable Provider signProvider, final @Nullable Provider verifyProvider)
		throws JOSEException {

		// The test needs the private part to sign, so a public-only key fails before any
		// cryptographic work.
		if (! jwk.isPrivate()) {
			throw new JOSEException("The RSA JWK has no private part");
		}

		try {
			JWSSigner signer = new RSASSASigner(jwk.toPrivateKey());

			// Keys held on a PKCS #11 token must be used through the token's provider or
			// signing fails.
			if (signProvider != null) {
				signer.getJCAContext().setProvider(signProvider);
			}

			JWSHeader header = new JWSHeader(JWSAlgorithm.RS256);
			Payload payload = new Payload("test");
			JWSObject jwsObject = new JWSObject(header, payload);
			jwsObject.sign(signer);

			// RS256 is used for the test regardless of the algorithms the key is later used with.
			if (! jwsObject.verify(withProvider(new RSASSAVerifier(jwk), verifyProvider))) {
				throw new JOSEException("Test signature verification failed");
			}

		} catch (Exception e) {

			// Every failure, including runtime exceptions, is rewrapped so callers deal with one
			// checked type.
			throw new JOSEException("RSA JWK validation failed: " + e.getMessage(), e);
		}
	}


	/**
	 * If the specified EC JWK is suitable for signing it is tested
	 * by signing and verifying a test JWS.
	 *
	 * @param jwk            The EC JWK to validate. It must have a
	 *                       private part. Must not be {@code null}.
	 * @param signProvider   The JCA provider for signing (e.g. of a
	 *                       PKCS#11 key), {@code null} for the default.
	 * @param verifyProvider The JCA provider for verification,
	 *                       {@code null} for the default.
	 *
	 * @throws JOSEException If the EC JWK validation failed.
	 */
	public static void testSignAndVerify(final ECKey jwk, final @Nullable Provider signProvider, final @Nullable Provider verifyProvider)
		throws JOSEException {

		if (! jwk.isPrivate()) {
			throw new JOSEException("The EC JWK has no private part");
		}

		try {
			JWSSigner signer = new ECDSASigner(jwk.toPrivateKey(), jwk.getCurve());

			if (signProvider != null) {
				signer.getJCAContext().setProvider(signProvider);
			}

			JWSAlgorithm alg;

			// The test algorithm follows the curve, for example P-384 gives ES384; any other curve
			// is rejected.
			if (Curve.P_256.equals(jwk.getCurve())) {
				alg = JWSAlgorithm.ES256;
			} else if (Curve.P_384.equals(jwk.getCurve())) {
				alg = JWSAlgorithm.ES384;
			} else if (Curve.P_521.equals(jwk.getCurve())) {
				alg = JWSAlgorithm.ES512;
			} else if (Curve.SECP256K1.equals(jwk.getCurve())) {
				alg = JWSAlgorithm.ES256K;
			} else {
				throw new JOSEException("Unsupported EC JWK curve: " + jwk.getCurve());
			}

			JWSHeader header = new JWSHeader(alg);
			Payload payload = new Payload("test");
			JWSObject jwsObject = new JWSObject(header, payload);
			jwsObject.sign(signer);

			if (! jwsObject.verify(withProvider(new ECDSAVerifier(jwk), verifyProvider))) {
				throw new JOSEException("Test signature verification failed");
			}

		} catch (Exception e) {

			// Every failure, including the unsupported-curve case, is reported with this common
			// prefix.
			throw new JOSEException("EC JWK validation failed: " + e.getMessage(), e);
		}
	}


	/**
	 * If the specified Ed25519 JWK is suitable for signing it is tested
	 * by signing and verifying a test JWS.
	 *
	 * @param jwk The Ed25519 JWK to validate. It must have a private
	 *            part. Must not be {@code null}.
	 *
	 * @throws JOSEException If the Ed25519 JWK validation failed.
	 */
	public static void testSignAndVerify(final OctetKeyPair jwk)
		throws JOSEException {

		if (! jwk.isPrivate()) {
			throw new JOSEException("The Ed25519 JWK has no private part");
		}

		try {
			JWSObject jwsObject = new JWSObject(new JWSHeader(JWSAlgorithm.EdDSA), new Payload("test"));
			jwsObject.sign(new Ed25519Signer(jwk));

			if (! jwsObject.verify(new Ed25519Verifier(jwk.toPublicJWK()))) {
				throw new JOSEException("Test signature verification failed");
			}

		} catch (Exception e) {

			throw new JOSEException("Ed25519 JWK validation failed: " + e.getMessage(), e);
		}
	}


	private static JWSVerifier withProvider(final JWSVerifier verifier, final @Nullable Provider provider) {

		if (provider != null) {
			verifier.getJCAContext().setProvider(provider);
		}
		return verifier;
	}


	private SigningJWKValidator() {}
}
