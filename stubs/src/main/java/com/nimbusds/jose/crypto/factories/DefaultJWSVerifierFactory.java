// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto.factories;

import java.security.Key;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;

/** Creates the JWS verifier for a header algorithm and a JCA key. */
public class DefaultJWSVerifierFactory {

	/** @throws JOSEException If the algorithm and key don't go together or are unsupported. */
	public JWSVerifier createJWSVerifier(final JWSHeader header, final Key key) throws JOSEException {
		JWSAlgorithm alg = header.getAlgorithm();
		JWSVerifier v = null;
		if (JWSAlgorithm.Family.HMAC_SHA.contains(alg) && key instanceof SecretKey) v = new MACVerifier((SecretKey) key);
		else if (JWSAlgorithm.Family.RSA.contains(alg) && key instanceof RSAPublicKey) v = new RSASSAVerifier((RSAPublicKey) key);
		else if (JWSAlgorithm.Family.EC.contains(alg) && key instanceof ECPublicKey) v = new ECDSAVerifier((ECPublicKey) key);
		if (v == null || !v.supportedJWSAlgorithms().contains(alg))
			throw new JOSEException("Unsupported JWS algorithm " + alg + " or key type " + (key == null ? null : key.getAlgorithm()));
		return v;
	}
}
