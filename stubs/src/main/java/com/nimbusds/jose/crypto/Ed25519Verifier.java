// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.util.Base64URL;

/** EdDSA verifier with Ed25519 public keys (RFC 8037). */
public class Ed25519Verifier implements JWSVerifier {

	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = Ed25519Signer.SUPPORTED_ALGORITHMS;

	private final PublicKey publicKey;

	private final JCAContext jcaContext = new JCAContext();

	public Ed25519Verifier(final OctetKeyPair publicJWK) throws JOSEException {
		if (!Curve.Ed25519.equals(publicJWK.getCurve())) throw new JOSEException("Ed25519Verifier only supports OctetKeyPairs with crv=Ed25519");
		publicKey = (PublicKey) Ed25519Signer.toJCAKey(publicJWK.getDecodedX(), false);
	}

	@Override
	public boolean verify(final JWSHeader header, final byte[] signingInput, final Base64URL signature) throws JOSEException {
		// A header whose alg is not EdDSA gives false here, unlike the library, which throws a
		// JOSEException; the "crit" header is also not checked.
		if (!JWSAlgorithm.EdDSA.equals(header.getAlgorithm())) return false;
		try {
			Signature s = Ed25519Signer.signature(jcaContext);
			s.initVerify(publicKey);
			s.update(signingInput);
			return s.verify(signature.decode());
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
