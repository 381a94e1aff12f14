// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;

/** EdDSA signer with Ed25519 keys (RFC 8037), on the JCA "Ed25519" algorithm. */
public class Ed25519Signer implements JWSSigner {

	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = Set.of(JWSAlgorithm.EdDSA);

	private static final byte[] PKCS8_PREFIX = HexFormat.of().parseHex("302e020100300506032b657004220420");

	private static final byte[] X509_PREFIX = HexFormat.of().parseHex("302a300506032b6570032100");

	private final PrivateKey privateKey;

	private final JCAContext jcaContext = new JCAContext();

	public Ed25519Signer(final OctetKeyPair okp) throws JOSEException {
		if (!Curve.Ed25519.equals(okp.getCurve())) throw new JOSEException("Ed25519Signer only supports OctetKeyPairs with crv=Ed25519");
		if (!okp.isPrivate()) throw new JOSEException("The OctetKeyPair doesn't contain a private part");
		privateKey = (PrivateKey) toJCAKey(okp.getDecodedD(), true);
	}

	/**
	 * Keys are decoded, and signing and verifying run, through the JCA "Ed25519" algorithm and the
	 * context's provider, whereas the library signs and verifies Ed25519 with Google Tink rather
	 * than a JCA provider.
	 */
	static java.security.Key toJCAKey(final byte[] raw, final boolean isPrivate) throws JOSEException {
		try {
			KeyFactory kf = KeyFactory.getInstance("Ed25519");
			return isPrivate ? kf.generatePrivate(new PKCS8EncodedKeySpec(ByteUtils.concat(PKCS8_PREFIX, raw)))
				: kf.generatePublic(new X509EncodedKeySpec(ByteUtils.concat(X509_PREFIX, raw)));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Invalid Ed25519 key: " + e.getMessage(), e);
		}
	}

	static Signature signature(final JCAContext jca) throws GeneralSecurityException {
		return jca.getProvider() == null ? Signature.getInstance("Ed25519") : Signature.getInstance("Ed25519", jca.getProvider());
	}

	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput) throws JOSEException {
		if (!JWSAlgorithm.EdDSA.equals(header.getAlgorithm())) throw new JOSEException("Ed25519Signer requires alg=EdDSA in JWSHeader");
		try {
			Signature s = signature(jcaContext);
			s.initSign(privateKey);
			s.update(signingInput);
			return Base64URL.encode(s.sign());
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Ed25519 signature failed: " + e.getMessage(), e);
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
