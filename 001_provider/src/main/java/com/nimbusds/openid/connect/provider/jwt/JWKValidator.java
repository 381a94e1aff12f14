package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.loader.PKCS11Utils;

/**
 * JWK validator.
 */
class JWKValidator {


	/**
	 * If the specified RSA JWK is suitable for signing it is tested
	 * by signing and verifying a test JWS.
	 *
	 * @param jwk The RSA JWK to validate. It must have a private
	 *            part. Must not be {@code null}.
	 *
	 * @throws JOSEException If the RSA JWK validation failed.
	 */
	public static void testSignAndVerify(final RSAKey jwk)
		throws JOSEException {

		// The test needs the private part to sign, so a public-only key fails before any
		// cryptographic work.
		if (! jwk.isPrivate()) {
			throw new JOSEException("The RSA JWK has no private part");
		}

		try {
			JWSSigner signer = new RSASSASigner(jwk.toPrivateKey());

			// Try to enable PKCS #11 provider
			if (PKCS11Utils.isPKCS11Key(jwk)) {

				// Keys held on a PKCS #11 token must be used through the token's provider or
				// signing fails.
				signer.getJCAContext().setProvider(jwk.getKeyStore().getProvider());
			}

			JWSHeader header = new JWSHeader(JWSAlgorithm.RS256);
			Payload payload = new Payload("test");
			JWSObject jwsObject = new JWSObject(header, payload);
			jwsObject.sign(signer);

			// RS256 is used for the test regardless of the algorithms the key is later used with.
			if (! jwsObject.verify(new RSASSAVerifier(jwk))) {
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
	 * @param jwk The EC JWK to validate. It must have a private
	 *            part. Must not be {@code null}.
	 *
	 * @throws JOSEException If the EC JWK validation failed.
	 */
	public static void testSignAndVerify(final ECKey jwk)
		throws JOSEException {

		if (! jwk.isPrivate()) {
			throw new JOSEException("The EC JWK has no private part");
		}

		try {
			JWSSigner signer = new ECDSASigner(jwk.toPrivateKey(), jwk.getCurve());

			// Try to enable PKCS #11 provider
			if (PKCS11Utils.isPKCS11Key(jwk)) {

				signer.getJCAContext().setProvider(jwk.getKeyStore().getProvider());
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
			} else {
				throw new JOSEException("Unsupported EC JWK curve: " + jwk.getCurve());
			}

			JWSHeader header = new JWSHeader(alg);
			Payload payload = new Payload("test");
			JWSObject jwsObject = new JWSObject(header, payload);
			jwsObject.sign(signer);

			if (! jwsObject.verify(new ECDSAVerifier(jwk))) {
				throw new JOSEException("Test signature verification failed");
			}

		} catch (Exception e) {

			// Every failure, including the unsupported-curve case, is reported with this common
			// prefix.
			throw new JOSEException("EC JWK validation failed: " + e.getMessage(), e);
		}
	}
}
