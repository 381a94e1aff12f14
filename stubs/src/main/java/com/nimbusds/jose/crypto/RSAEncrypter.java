// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;

/** RSA key encryption: RSA-OAEP-256, RSA-OAEP and RSA1_5 (RFC 7518 sections 4.2, 4.3). */
public class RSAEncrypter implements JWEEncrypter {

	public static final Set<JWEAlgorithm> SUPPORTED_ALGORITHMS = CryptoSupport.set(JWEAlgorithm.Family.RSA);

	private final RSAPublicKey publicKey;

	private final JCAContext jcaContext = new JCAContext();

	public RSAEncrypter(final RSAPublicKey publicKey) {
		if (publicKey == null) throw new IllegalArgumentException("The public RSA key must not be null");
		this.publicKey = publicKey;
	}

	public RSAEncrypter(final RSAKey rsaJWK) throws JOSEException {
		this(rsaJWK.toRSAPublicKey());
	}

	public JCAContext getJCAContext() {
		return jcaContext;
	}

	/** A cipher initialised for the algorithm. */
	static Cipher cipher(final JWEAlgorithm alg, final int mode, final Key key, final Provider p) throws JOSEException {
		try {
			Cipher c;
			if (JWEAlgorithm.RSA1_5.equals(alg)) {
				c = CryptoSupport.cipher("RSA/ECB/PKCS1Padding", p);
				c.init(mode, key);
			} else if (JWEAlgorithm.RSA_OAEP.equals(alg) || JWEAlgorithm.RSA_OAEP_256.equals(alg)) {
				boolean sha256 = JWEAlgorithm.RSA_OAEP_256.equals(alg);
				c = CryptoSupport.cipher("RSA/ECB/OAEPPadding", p);
				c.init(mode, key, new OAEPParameterSpec(sha256 ? "SHA-256" : "SHA-1", "MGF1",
					sha256 ? MGF1ParameterSpec.SHA256 : MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
			} else {
				throw new JOSEException("Unsupported RSA JWE algorithm: " + alg);
			}
			return c;
		} catch (GeneralSecurityException e) {
			throw new JOSEException("RSA cipher setup failed: " + e.getMessage(), e);
		}
	}

	@Override
	public JWECryptoParts encrypt(final JWEHeader header, final byte[] clearText) throws JOSEException {
		byte[] cek = CryptoSupport.generateCEK(header.getEncryptionMethod(), jcaContext.getSecureRandom());
		try {
			byte[] ek = cipher(header.getAlgorithm(), Cipher.ENCRYPT_MODE, publicKey, jcaContext.getProvider()).doFinal(cek);
			return CryptoSupport.encrypt(header, clearText, cek, Base64URL.encode(ek), jcaContext);
		} catch (GeneralSecurityException e) {
			throw new JOSEException("RSA key encryption failed: " + e.getMessage(), e);
		}
	}
}
