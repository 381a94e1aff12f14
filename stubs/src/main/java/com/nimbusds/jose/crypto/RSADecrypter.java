// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;

/** Decrypts JWEs with RSA-OAEP-256, RSA-OAEP or RSA1_5 encrypted keys. */
public class RSADecrypter implements JWEDecrypter {

	private final PrivateKey privateKey;

	private final JCAContext jcaContext = new JCAContext();

	public RSADecrypter(final PrivateKey privateKey) {
		if (privateKey == null) throw new IllegalArgumentException("The private RSA key must not be null");
		this.privateKey = privateKey;
	}

	public RSADecrypter(final RSAKey rsaJWK) throws JOSEException {
		PrivateKey k = rsaJWK.toPrivateKey();
		if (k == null) throw new JOSEException("The RSA JWK doesn't contain a private part");
		privateKey = k;
	}

	public JCAContext getJCAContext() {
		return jcaContext;
	}

	/**
	 * This stub never checks the header's "crit" parameters. The library's RSADecrypter checks
	 * them first and throws a JOSEException when the header names a critical parameter it does not
	 * accept.
	 */
	@Override
	public byte[] decrypt(final JWEHeader header, final Base64URL encryptedKey, final Base64URL iv, final Base64URL cipherText,
			      final Base64URL authTag) throws JOSEException {
		if (encryptedKey == null) throw new JOSEException("Missing JWE encrypted key");
		JWEAlgorithm alg = header.getAlgorithm();
		Cipher c = RSAEncrypter.cipher(alg, Cipher.DECRYPT_MODE, privateKey, jcaContext.getProvider());
		byte[] cek;
		try {
			cek = c.doFinal(encryptedKey.decode());
			if (JWEAlgorithm.RSA1_5.equals(alg) && cek.length * 8 != header.getEncryptionMethod().cekBitLength()) throw new GeneralSecurityException("CEK length");
		} catch (GeneralSecurityException e) {
			if (!JWEAlgorithm.RSA1_5.equals(alg)) throw new JOSEException("RSA key decryption failed: " + e.getMessage(), e);
			// RFC 7516 section 11.5: continue with a random CEK so padding errors aren't observable
			cek = CryptoSupport.generateCEK(header.getEncryptionMethod(), jcaContext.getSecureRandom());
		}
		return CryptoSupport.decrypt(header, iv, cipherText, authTag, cek, jcaContext);
	}
}
