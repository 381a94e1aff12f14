// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.jose;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.oauth2.sdk.auth.Secret;

/**
 * Derives the symmetric JWE key from a client secret (OpenID Connect Core
 * section 10.2): the left-truncated SHA-256 / 384 / 512 of the UTF-8
 * secret, as long as the key "dir" (the CEK of the enc) or the AES key
 * wrap algorithm needs.
 */
public final class SecretKeyDerivation {

	private SecretKeyDerivation() { }

	public static SecretKey deriveSecretKey(final Secret clientSecret, final JWEAlgorithm alg, final EncryptionMethod enc) throws JOSEException {
		int bits;
		String name = alg.getName();
		if ("dir".equals(name)) {
			bits = enc.cekBitLength();
			if (bits <= 0) throw new JOSEException("Unsupported JWE encryption method: " + enc);
		} else if (name.matches("A(128|192|256)(GCM)?KW")) {
			bits = Integer.parseInt(name.substring(1, 4));
		} else {
			throw new JOSEException("Unsupported JWE algorithm for a client secret derived key: " + alg);
		}
		byte[] secret = clientSecret.getValueBytes();
		if (secret == null) throw new JOSEException("The client secret has been erased");
		String hashAlg = bits <= 256 ? "SHA-256" : bits <= 384 ? "SHA-384" : "SHA-512";
		if (bits > 512) throw new JOSEException("Unsupported key length: " + bits);
		try {
			byte[] hash = MessageDigest.getInstance(hashAlg).digest(secret);
			return new SecretKeySpec(Arrays.copyOf(hash, bits / 8), "AES");
		} catch (NoSuchAlgorithmException e) {
			throw new JOSEException(e.getMessage(), e);
		}
	}
}
