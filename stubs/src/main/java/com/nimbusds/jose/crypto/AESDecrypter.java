// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;

/** Decrypts JWEs with AES key wrap (A*KW) or AES-GCM key encryption (A*GCMKW). */
public class AESDecrypter implements JWEDecrypter {

	private final byte[] kek;

	private final JCAContext jcaContext = new JCAContext();

	public AESDecrypter(final SecretKey kek) throws KeyLengthException {
		this(kek.getEncoded());
	}

	public AESDecrypter(final byte[] kek) throws KeyLengthException {
		if (kek == null || !java.util.Set.of(16, 24, 32).contains(kek.length)) throw new KeyLengthException("The Key Encryption Key length must be 128 bits (16 bytes), 192 bits (24 bytes) or 256 bits (32 bytes)");
		this.kek = kek.clone();
	}

	public JCAContext getJCAContext() {
		return jcaContext;
	}

	@Override
	public byte[] decrypt(final JWEHeader header, final Base64URL encryptedKey, final Base64URL iv, final Base64URL cipherText,
			      final Base64URL authTag) throws JOSEException {
		// No "crit" header parameter check is made; the library's decrypter rejects a header whose
		// critical parameters it does not handle.
		JWEAlgorithm alg = header.getAlgorithm();
		if (!AESEncrypter.forKeyLength(kek.length).contains(alg)) throw new KeyLengthException("The Key Encryption Key length doesn't match the " + alg + " algorithm");
		if (encryptedKey == null) throw new JOSEException("Missing JWE encrypted key");
		byte[] cek;
		if (JWEAlgorithm.Family.AES_KW.contains(alg)) {
			cek = CryptoSupport.aesUnwrap(kek, encryptedKey.decode(), jcaContext.getProvider());
		} else {
			if (header.getIV() == null || header.getAuthTag() == null) throw new JOSEException("Missing JWE \"iv\" or \"tag\" header parameter");
			cek = CryptoSupport.gcmKeyDecrypt(kek, header.getIV().decode(), encryptedKey.decode(), header.getAuthTag().decode(), jcaContext.getProvider());
		}
		return CryptoSupport.decrypt(header, iv, cipherText, authTag, cek, jcaContext);
	}
}
