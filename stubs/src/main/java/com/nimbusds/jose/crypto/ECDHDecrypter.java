// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.text.ParseException;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64URL;

/** Decrypts ECDH-ES and ECDH-ES+A*KW JWEs; the ephemeral key must lie on the recipient's curve. */
public class ECDHDecrypter implements JWEDecrypter {

	private final PrivateKey privateKey;

	private final Curve curve;

	private final JCAContext jcaContext = new JCAContext();

	public ECDHDecrypter(final ECPrivateKey privateKey) throws JOSEException {
		this(privateKey, Curve.forECParameterSpec(privateKey.getParams()));
	}

	public ECDHDecrypter(final ECKey ecJWK) throws JOSEException {
		this(requirePrivate(ecJWK), ecJWK.getCurve());
	}

	private ECDHDecrypter(final PrivateKey privateKey, final Curve curve) throws JOSEException {
		if (!ECDHEncrypter.SUPPORTED_ELLIPTIC_CURVES.contains(curve)) throw new JOSEException("Unsupported elliptic curve " + curve + ", must be P-256, P-384 or P-521");
		this.privateKey = privateKey;
		this.curve = curve;
	}

	private static PrivateKey requirePrivate(final ECKey ecJWK) throws JOSEException {
		PrivateKey k = ecJWK.toPrivateKey();
		if (k == null) throw new JOSEException("The EC JWK doesn't contain a private part");
		return k;
	}

	public JCAContext getJCAContext() {
		return jcaContext;
	}

	@Override
	public byte[] decrypt(final JWEHeader header, final Base64URL encryptedKey, final Base64URL iv, final Base64URL cipherText,
			      final Base64URL authTag) throws JOSEException {
		JWEAlgorithm alg = header.getAlgorithm();
		ECDHEncrypter.keyBits(alg, header.getEncryptionMethod());
		JWK epk;
		try {
			epk = header.getEphemeralPublicKey();
		} catch (ParseException e) {
			throw new JOSEException("Invalid ephemeral public key: " + e.getMessage(), e);
		}
		if (!(epk instanceof ECKey)) throw new JOSEException("Missing or invalid ephemeral EC public key \"epk\" JWE header parameter");
		// Only the curve names are compared here: the library also checks that the ephemeral point
		// lies on the curve and throws if it does not, while this stub hands any point to key
		// agreement.
		if (!curve.equals(((ECKey) epk).getCurve())) throw new JOSEException("The ephemeral public key curve doesn't match the private key curve");
		ECPublicKey ephemeral = ((ECKey) epk).toECPublicKey();
		byte[] shared = ECDHEncrypter.deriveKey(header, ECDHEncrypter.agree(privateKey, ephemeral, jcaContext.getProvider()));
		byte[] cek;
		if (JWEAlgorithm.ECDH_ES.equals(alg)) {
			if (encryptedKey != null) throw new JOSEException("Unexpected present JWE encrypted key");
			cek = shared;
		} else {
			if (encryptedKey == null) throw new JOSEException("Missing JWE encrypted key");
			cek = CryptoSupport.aesUnwrap(shared, encryptedKey.decode(), jcaContext.getProvider());
		}
		// Unlike the library, this stub runs no "crit" header parameter check before decrypting.
		return CryptoSupport.decrypt(header, iv, cipherText, authTag, cek, jcaContext);
	}
}
