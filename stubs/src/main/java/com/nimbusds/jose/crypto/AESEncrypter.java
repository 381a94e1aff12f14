// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.util.Set;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;

/** AES key wrap (A128KW, A192KW, A256KW) and AES-GCM key encryption (A128GCMKW, A192GCMKW, A256GCMKW). */
public class AESEncrypter implements JWEEncrypter {

	public static final Set<JWEAlgorithm> SUPPORTED_ALGORITHMS = CryptoSupport.set(JWEAlgorithm.Family.AES_KW, JWEAlgorithm.Family.AES_GCM_KW);

	private final byte[] kek;

	private final JCAContext jcaContext = new JCAContext();

	public AESEncrypter(final SecretKey kek) throws KeyLengthException {
		this(kek.getEncoded());
	}

	public AESEncrypter(final byte[] kek) throws KeyLengthException {
		if (kek == null || !Set.of(16, 24, 32).contains(kek.length)) throw new KeyLengthException("The Key Encryption Key length must be 128 bits (16 bytes), 192 bits (24 bytes) or 256 bits (32 bytes)");
		this.kek = kek.clone();
	}

	/** The algorithms matching the key length. */
	static Set<JWEAlgorithm> forKeyLength(final int bytes) {
		if (bytes == 16) return Set.of(JWEAlgorithm.A128KW, JWEAlgorithm.A128GCMKW);
		if (bytes == 24) return Set.of(JWEAlgorithm.A192KW, JWEAlgorithm.A192GCMKW);
		return Set.of(JWEAlgorithm.A256KW, JWEAlgorithm.A256GCMKW);
	}

	public JCAContext getJCAContext() {
		return jcaContext;
	}

	@Override
	public JWECryptoParts encrypt(final JWEHeader header, final byte[] clearText) throws JOSEException {
		JWEAlgorithm alg = header.getAlgorithm();
		// An algorithm outside both AES key wrap families also fails here, as a KeyLengthException
		// about key length, whereas the library throws a plain JOSEException that names the
		// algorithm as unsupported.
		if (!forKeyLength(kek.length).contains(alg)) throw new KeyLengthException("The Key Encryption Key length doesn't match the " + alg + " algorithm");
		byte[] cek = CryptoSupport.generateCEK(header.getEncryptionMethod(), jcaContext.getSecureRandom());
		if (JWEAlgorithm.Family.AES_KW.contains(alg)) {
			return CryptoSupport.encrypt(header, clearText, cek, Base64URL.encode(CryptoSupport.aesWrap(kek, cek, jcaContext.getProvider())), jcaContext);
		}
		byte[] iv = new byte[12];
		jcaContext.getSecureRandom().nextBytes(iv);
		byte[][] ekTag = CryptoSupport.gcmKeyEncrypt(kek, iv, cek, jcaContext.getProvider());
		JWEHeader updated = new JWEHeader.Builder(header).iv(Base64URL.encode(iv)).authTag(Base64URL.encode(ekTag[1])).build();
		return CryptoSupport.encrypt(updated, clearText, cek, Base64URL.encode(ekTag[0]), jcaContext);
	}
}
