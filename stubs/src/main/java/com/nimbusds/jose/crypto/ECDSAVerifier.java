// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64URL;

/** ECDSA verifier for ES256, ES256K, ES384 and ES512. */
public class ECDSAVerifier implements JWSVerifier {

	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = ECDSASigner.SUPPORTED_ALGORITHMS;

	private final ECPublicKey publicKey;

	private final Curve curve;

	private final JCAContext jcaContext = new JCAContext();

	public ECDSAVerifier(final ECPublicKey publicKey) throws JOSEException {
		curve = Curve.forECParameterSpec(publicKey.getParams());
		if (curve == null) throw new JOSEException("Unsupported EC curve of the public key");
		if (!ECKey.isPointOnCurve(publicKey.getW().getAffineX(), publicKey.getW().getAffineY(), publicKey.getParams()))
			throw new JOSEException("The EC public key is not on its curve");
		this.publicKey = publicKey;
	}

	public ECDSAVerifier(final ECKey ecJWK) throws JOSEException {
		this(ecJWK.toECPublicKey());
	}

	public ECPublicKey getPublicKey() {
		return publicKey;
	}

	@Override
	public boolean verify(final JWSHeader header, final byte[] signingInput, final Base64URL signature) throws JOSEException {
		JWSAlgorithm alg = header.getAlgorithm();
		// An algorithm the key's curve doesn't support gives false here, unlike the library, which
		// throws a JOSEException; the "crit" header is never checked, whereas the library returns
		// false for unrecognized critical parameters.
		if (!supportedJWSAlgorithms().contains(alg)) return false;
		byte[] sig = signature.decode();
		int len = ECDSASigner.signatureLength(alg);
		if (sig.length != len) return false;
		BigInteger n = publicKey.getParams().getOrder();
		BigInteger r = new BigInteger(1, Arrays.copyOf(sig, len / 2)), s = new BigInteger(1, Arrays.copyOfRange(sig, len / 2, len));
		if (r.signum() == 0 || s.signum() == 0 || r.compareTo(n) >= 0 || s.compareTo(n) >= 0) return false;
		Signature verifier = ECDSASigner.signature(alg, jcaContext.getProvider());
		try {
			verifier.initVerify(publicKey);
			verifier.update(signingInput);
			return verifier.verify(CryptoSupport.concatToDER(sig));
		} catch (InvalidKeyException e) {
			throw new JOSEException("Invalid EC public key: " + e.getMessage(), e);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	@Override
	public Set<JWSAlgorithm> supportedJWSAlgorithms() {
		return ECDSASigner.forCurve(curve);
	}

	@Override
	public JCAContext getJCAContext() {
		return jcaContext;
	}
}
