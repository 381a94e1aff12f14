// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto.factories;

import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.crypto.AESDecrypter;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.ECDHDecrypter;
import com.nimbusds.jose.crypto.RSADecrypter;

/** Creates the JWE decrypter for a header algorithm and a JCA key. */
public class DefaultJWEDecrypterFactory {

	/** @throws JOSEException If the algorithm and key don't go together or are unsupported. */
	public JWEDecrypter createJWEDecrypter(final JWEHeader header, final Key key) throws JOSEException {
		JWEAlgorithm alg = header.getAlgorithm();
		if (JWEAlgorithm.DIR.equals(alg) && key instanceof SecretKey) return new DirectDecrypter((SecretKey) key);
		if ((JWEAlgorithm.Family.AES_KW.contains(alg) || JWEAlgorithm.Family.AES_GCM_KW.contains(alg)) && key instanceof SecretKey)
			return new AESDecrypter((SecretKey) key);
		if (JWEAlgorithm.Family.RSA.contains(alg) && key instanceof PrivateKey && "RSA".equalsIgnoreCase(key.getAlgorithm()))
			return new RSADecrypter((PrivateKey) key);
		if (JWEAlgorithm.Family.ECDH_ES.contains(alg) && key instanceof ECPrivateKey) return new ECDHDecrypter((ECPrivateKey) key);
		throw new JOSEException("Unsupported JWE algorithm " + alg + " or key type " + (key == null ? null : key.getAlgorithm()));
	}
}
