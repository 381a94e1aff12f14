// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;

/** HMAC verifier for HS256, HS384 and HS512 (constant-time comparison). */
public class MACVerifier implements JWSVerifier {

	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = MACSigner.SUPPORTED_ALGORITHMS;

	private final byte[] secret;

	private final JCAContext jcaContext = new JCAContext();

	public MACVerifier(final byte[] secret) throws JOSEException {
		if (secret == null || secret.length * 8 < 256) throw new com.nimbusds.jose.KeyLengthException("The secret length must be at least 256 bits");
		this.secret = secret.clone();
	}

	public MACVerifier(final String secret) throws JOSEException {
		this(secret.getBytes(StandardCharsets.UTF_8));
	}

	public MACVerifier(final SecretKey secretKey) throws JOSEException {
		this(secretKey.getEncoded());
	}

	public MACVerifier(final OctetSequenceKey jwk) throws JOSEException {
		this(jwk.toByteArray());
	}

	/**
	 * This stub never reads the header's "crit" parameters. The library's MACVerifier checks them
	 * first and returns false when the header carries a critical parameter it does not accept.
	 */
	@Override
	public boolean verify(final JWSHeader header, final byte[] signingInput, final Base64URL signature) throws JOSEException {
		String name = MACSigner.jcaName(header.getAlgorithm());
		if (secret.length * 8 < MACSigner.getMinRequiredSecretLength(header.getAlgorithm())) return false;
		byte[] expected = CryptoSupport.hmac(name, secret, signingInput, jcaContext.getProvider());
		return MessageDigest.isEqual(expected, signature.decode());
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
