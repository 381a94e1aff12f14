// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.util.Set;

import javax.crypto.SecretKey;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.jca.JCAContext;

/** Direct encryption ("dir") with a shared content encryption key. */
public class DirectEncrypter implements JWEEncrypter {

	public static final Set<JWEAlgorithm> SUPPORTED_ALGORITHMS = Set.of(JWEAlgorithm.DIR);

	public static final Set<EncryptionMethod> SUPPORTED_ENCRYPTION_METHODS = CryptoSupport.set(
		EncryptionMethod.Family.AES_CBC_HMAC_SHA, EncryptionMethod.Family.AES_GCM, Set.of(EncryptionMethod.XC20P));

	private final byte[] key;

	private final JCAContext jcaContext = new JCAContext();

	public DirectEncrypter(final SecretKey key) throws KeyLengthException {
		this(key.getEncoded());
	}

	public DirectEncrypter(final byte[] key) throws KeyLengthException {
		if (key == null || !Set.of(16, 24, 32, 48, 64).contains(key.length))
			throw new KeyLengthException("The Content Encryption Key length must be 128, 192, 256, 384 or 512 bits");
		this.key = key.clone();
	}

	public JCAContext getJCAContext() {
		return jcaContext;
	}

	@Override
	public JWECryptoParts encrypt(final JWEHeader header, final byte[] clearText) throws JOSEException {
		if (!JWEAlgorithm.DIR.equals(header.getAlgorithm())) throw new JOSEException("Unsupported JWE algorithm " + header.getAlgorithm() + ", must be dir");
		return CryptoSupport.encrypt(header, clearText, key, null, jcaContext);
	}
}
