// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.util.Set;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;

/** Direct decryption ("dir") with a shared content encryption key. */
public class DirectDecrypter implements JWEDecrypter {

	private final byte[] key;

	private final JCAContext jcaContext = new JCAContext();

	public DirectDecrypter(final SecretKey key) throws KeyLengthException {
		this(key.getEncoded());
	}

	public DirectDecrypter(final byte[] key) throws KeyLengthException {
		if (key == null || !Set.of(16, 24, 32, 48, 64).contains(key.length))
			throw new KeyLengthException("The Content Encryption Key length must be 128, 192, 256, 384 or 512 bits");
		this.key = key.clone();
	}

	public JCAContext getJCAContext() {
		return jcaContext;
	}

	@Override
	public byte[] decrypt(final JWEHeader header, final Base64URL encryptedKey, final Base64URL iv, final Base64URL cipherText,
			      final Base64URL authTag) throws JOSEException {
		if (!JWEAlgorithm.DIR.equals(header.getAlgorithm())) throw new JOSEException("Unsupported JWE algorithm " + header.getAlgorithm() + ", must be dir");
		if (encryptedKey != null) throw new JOSEException("Unexpected present JWE encrypted key");
		// Unlike the library's DirectDecrypter, this stub checks no "crit" header parameters, so a
		// header that lists critical parameters is not rejected before decryption.
		return CryptoSupport.decrypt(header, iv, cipherText, authTag, key, jcaContext);
	}
}
