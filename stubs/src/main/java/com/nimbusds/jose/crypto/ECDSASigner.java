// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64URL;

/** ECDSA signer for ES256, ES256K, ES384 and ES512 (R || S signatures, RFC 7518 section 3.4). */
public class ECDSASigner implements JWSSigner {

	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = CryptoSupport.set(JWSAlgorithm.Family.EC);

	private final PrivateKey privateKey;

	private final Curve curve;

	private final JCAContext jcaContext = new JCAContext();

	public ECDSASigner(final ECKey ecJWK) throws JOSEException {
		this(requirePrivate(ecJWK), ecJWK.getCurve());
	}

	private static PrivateKey requirePrivate(final ECKey ecJWK) throws JOSEException {
		PrivateKey k = ecJWK.toPrivateKey();
		if (k == null) throw new JOSEException("The EC JWK doesn't contain a private part");
		return k;
	}

	public ECDSASigner(final ECPrivateKey privateKey) throws JOSEException {
		this(privateKey, Curve.forECParameterSpec(privateKey.getParams()));
	}

	/** For opaque (e.g. PKCS#11) keys the curve must be given. */
	public ECDSASigner(final PrivateKey privateKey, final Curve curve) throws JOSEException {
		if (privateKey == null) throw new JOSEException("The private EC key must not be null");
		if (curve == null || forCurve(curve).isEmpty()) throw new JOSEException("Unsupported EC curve: " + curve);
		// Any non-null PrivateKey is accepted here, whereas the library rejects a key whose
		// algorithm isn't "EC" with an IllegalArgumentException.
		this.privateKey = privateKey;
		this.curve = curve;
	}

	/** The JWS algorithms for a curve. */
	static Set<JWSAlgorithm> forCurve(final Curve crv) {
		if (Curve.P_256.equals(crv)) return Set.of(JWSAlgorithm.ES256);
		if (Curve.SECP256K1.equals(crv)) return Set.of(JWSAlgorithm.ES256K);
		if (Curve.P_384.equals(crv)) return Set.of(JWSAlgorithm.ES384);
		if (Curve.P_521.equals(crv)) return Set.of(JWSAlgorithm.ES512);
		return Set.of();
	}

	/** The R || S signature length in bytes. */
	static int signatureLength(final JWSAlgorithm alg) throws JOSEException {
		if (JWSAlgorithm.ES256.equals(alg) || JWSAlgorithm.ES256K.equals(alg)) return 64;
		if (JWSAlgorithm.ES384.equals(alg)) return 96;
		if (JWSAlgorithm.ES512.equals(alg)) return 132;
		throw new JOSEException("Unsupported ECDSA algorithm: " + alg);
	}

	static Signature signature(final JWSAlgorithm alg, final Provider p) throws JOSEException {
		int len = signatureLength(alg);
		String name = (len == 64 ? "SHA256" : len == 96 ? "SHA384" : "SHA512") + "withECDSA";
		try {
			return p == null ? Signature.getInstance(name) : Signature.getInstance(name, p);
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Unsupported ECDSA algorithm: " + e.getMessage(), e);
		}
	}

	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput) throws JOSEException {
		JWSAlgorithm alg = header.getAlgorithm();
		if (!supportedJWSAlgorithms().contains(alg)) throw new JOSEException("The " + alg + " algorithm is not supported by the " + curve + " key");
		Signature s = signature(alg, jcaContext.getProvider());
		try {
			s.initSign(privateKey, jcaContext.getSecureRandom());
			s.update(signingInput);
			return Base64URL.encode(CryptoSupport.derToConcat(s.sign(), signatureLength(alg)));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("ECDSA signature failed: " + e.getMessage(), e);
		}
	}

	@Override
	public Set<JWSAlgorithm> supportedJWSAlgorithms() {
		return forCurve(curve);
	}

	@Override
	public JCAContext getJCAContext() {
		return jcaContext;
	}
}
