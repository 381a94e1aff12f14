// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;

/** RSA signature verifier for RS256/384/512 and PS256/384/512. */
public class RSASSAVerifier implements JWSVerifier {

	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = RSASSASigner.SUPPORTED_ALGORITHMS;

	private final RSAPublicKey publicKey;

	private final JCAContext jcaContext = new JCAContext();

	public RSASSAVerifier(final RSAPublicKey publicKey) {
		if (publicKey == null) throw new IllegalArgumentException("The public RSA key must not be null");
		this.publicKey = publicKey;
	}

	public RSASSAVerifier(final RSAKey rsaJWK) throws JOSEException {
		this(rsaJWK.toRSAPublicKey());
	}

	public RSAPublicKey getPublicKey() {
		return publicKey;
	}

	/**
	 * This stub never reads the header's "crit" parameters. The library's RSASSAVerifier checks
	 * them first and returns false when the header carries a critical parameter it does not
	 * accept.
	 */
	@Override
	public boolean verify(final JWSHeader header, final byte[] signingInput, final Base64URL signature) throws JOSEException {
		if (!SUPPORTED_ALGORITHMS.contains(header.getAlgorithm())) throw new JOSEException("Unsupported RSASSA algorithm: " + header.getAlgorithm());
		Signature s = RSASSASigner.signature(header.getAlgorithm(), jcaContext.getProvider());
		try {
			s.initVerify(publicKey);
			s.update(signingInput);
			return s.verify(signature.decode());
		} catch (java.security.InvalidKeyException e) {
			throw new JOSEException("Invalid public RSA key: " + e.getMessage(), e);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public Set<JWSAlgorithm> supportedJWSAlgorithms() {
		return SUPPORTED_ALGORITHMS;
	}

	@Override
	public JCAContext getJCAContext() {
		return jcaContext;
	}
}
