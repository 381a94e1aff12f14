// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;

/** RSA signer for RS256/384/512 (PKCS#1 v1.5) and PS256/384/512 (PSS); opaque (e.g. PKCS#11) keys too. */
public class RSASSASigner implements JWSSigner {

	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = CryptoSupport.set(JWSAlgorithm.Family.RSA);

	private final PrivateKey privateKey;

	private final JCAContext jcaContext = new JCAContext();

	public RSASSASigner(final PrivateKey privateKey) {
		if (privateKey == null) throw new IllegalArgumentException("The private RSA key must not be null");
		// This stub rejects only EC keys and does no key-size check. The library's RSASSASigner
		// throws IllegalArgumentException for any key that is neither an RSAPrivateKey nor reports
		// the "RSA" algorithm. It also throws for an RSA key whose size is known and below 2048
		// bits, unless weak keys are allowed.
		if (privateKey instanceof java.security.interfaces.ECKey) throw new IllegalArgumentException("The private key algorithm must be RSA");
		this.privateKey = privateKey;
	}

	public RSASSASigner(final com.nimbusds.jose.jwk.RSAKey rsaJWK) throws JOSEException {
		this(rsaJWK, false);
	}

	/** @param allowWeakKey Whether keys shorter than 2048 bits are allowed. */
	public RSASSASigner(final com.nimbusds.jose.jwk.RSAKey rsaJWK, final boolean allowWeakKey) throws JOSEException {
		PrivateKey k = rsaJWK.toPrivateKey();
		if (k == null) throw new JOSEException("The RSA JWK doesn't contain a private part");
		if (!allowWeakKey && k instanceof RSAKey && ((RSAKey) k).getModulus() != null && ((RSAKey) k).getModulus().bitLength() < 2048)
			throw new KeyLengthException("The RSA key size must be at least 2048 bits");
		privateKey = k;
	}

	/** A signature engine for the algorithm, with PSS parameters where needed. */
	static Signature signature(final JWSAlgorithm alg, final Provider p) throws JOSEException {
		String bits = alg.getName().substring(2);
		try {
			if (alg.getName().startsWith("RS")) {
				String name = "SHA" + bits + "withRSA";
				return p == null ? Signature.getInstance(name) : Signature.getInstance(name, p);
			}
			String md = "SHA-" + bits;
			MGF1ParameterSpec mgf = "256".equals(bits) ? MGF1ParameterSpec.SHA256 : "384".equals(bits) ? MGF1ParameterSpec.SHA384 : MGF1ParameterSpec.SHA512;
			Signature s;
			try {
				s = p == null ? Signature.getInstance("RSASSA-PSS") : Signature.getInstance("RSASSA-PSS", p);
			} catch (GeneralSecurityException e) {
				s = Signature.getInstance("SHA" + bits + "withRSAandMGF1", p);
			}
			s.setParameter(new PSSParameterSpec(md, "MGF1", mgf, Integer.parseInt(bits) / 8, 1));
			return s;
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new JOSEException("Unsupported RSASSA algorithm " + alg + ": " + e.getMessage(), e);
		}
	}

	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput) throws JOSEException {
		if (!SUPPORTED_ALGORITHMS.contains(header.getAlgorithm())) throw new JOSEException("Unsupported RSASSA algorithm: " + header.getAlgorithm());
		Signature s = signature(header.getAlgorithm(), jcaContext.getProvider());
		try {
			s.initSign(privateKey);
			s.update(signingInput);
			return Base64URL.encode(s.sign());
		} catch (GeneralSecurityException e) {
			throw new JOSEException("RSA signature failed: " + e.getMessage(), e);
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
