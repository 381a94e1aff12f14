// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;

/** HMAC signer for HS256, HS384 and HS512; the secret must be at least as long as the hash. */
public class MACSigner implements JWSSigner {

	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = CryptoSupport.set(JWSAlgorithm.Family.HMAC_SHA);

	private final byte[] secret;

	private final JCAContext jcaContext = new JCAContext();

	public MACSigner(final byte[] secret) throws KeyLengthException {
		if (secret == null || secret.length * 8 < 256) throw new KeyLengthException("The secret length must be at least 256 bits");
		this.secret = secret.clone();
	}

	public MACSigner(final String secret) throws KeyLengthException {
		this(secret.getBytes(StandardCharsets.UTF_8));
	}

	public MACSigner(final SecretKey secretKey) throws KeyLengthException {
		this(secretKey.getEncoded());
	}

	public MACSigner(final OctetSequenceKey jwk) throws KeyLengthException {
		this(jwk.toByteArray());
	}

	/** The minimum secret length in bits for an HMAC algorithm. */
	public static int getMinRequiredSecretLength(final JWSAlgorithm alg) throws JOSEException {
		if (JWSAlgorithm.HS256.equals(alg)) return 256;
		if (JWSAlgorithm.HS384.equals(alg)) return 384;
		if (JWSAlgorithm.HS512.equals(alg)) return 512;
		throw new JOSEException("Unsupported HMAC algorithm: " + alg);
	}

	static String jcaName(final JWSAlgorithm alg) throws JOSEException {
		getMinRequiredSecretLength(alg);
		return "HmacSHA" + alg.getName().substring(2);
	}

	public byte[] getSecret() {
		return secret.clone();
	}

	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput) throws JOSEException {
		int min = getMinRequiredSecretLength(header.getAlgorithm());
		if (secret.length * 8 < min) throw new KeyLengthException("The secret length for " + header.getAlgorithm() + " must be at least " + min + " bits");
		return Base64URL.encode(CryptoSupport.hmac(jcaName(header.getAlgorithm()), secret, signingInput, jcaContext.getProvider()));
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
