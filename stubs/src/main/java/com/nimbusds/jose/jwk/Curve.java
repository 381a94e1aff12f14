// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk;

import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;

/** Cryptographic curve, "crv" (RFC 7518 section 6.2.1.1, RFC 8037, RFC 8812). */
public final class Curve implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Curve P_256 = new Curve("P-256", "secp256r1");
	public static final Curve SECP256K1 = new Curve("secp256k1", "secp256k1");
	public static final Curve P_384 = new Curve("P-384", "secp384r1");
	public static final Curve P_521 = new Curve("P-521", "secp521r1");
	public static final Curve Ed25519 = new Curve("Ed25519", "Ed25519");
	public static final Curve Ed448 = new Curve("Ed448", "Ed448");

	private static final Curve[] EC_CURVES = {P_256, SECP256K1, P_384, P_521};

	private static final Map<String, ECParameterSpec> SPECS = new ConcurrentHashMap<>();

	private final String name;

	private final String stdName;

	public Curve(final String name) {
		this(name, null);
	}

	public Curve(final String name, final String stdName) {
		if (name == null) throw new IllegalArgumentException("The curve name must not be null");
		this.name = name;
		this.stdName = stdName;
	}

	public String getName() {
		return name;
	}

	/** The JCA parameters of an EC (Weierstrass) curve, null for others; BouncyCastle supplies curves the JDK lacks. */
	public ECParameterSpec toECParameterSpec() {
		if (stdName == null || !stdName.startsWith("sec")) return null;
		return SPECS.computeIfAbsent(stdName, n -> {
			try {
				AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
				p.init(new ECGenParameterSpec(n));
				return p.getParameterSpec(ECParameterSpec.class);
			} catch (Exception e) {
				try {
					AlgorithmParameters p = AlgorithmParameters.getInstance("EC", BouncyCastleProviderSingleton.getInstance());
					p.init(new ECGenParameterSpec(n));
					return p.getParameterSpec(ECParameterSpec.class);
				} catch (Exception e2) {
					throw new IllegalStateException("Unsupported curve " + n + ": " + e2.getMessage(), e2);
				}
			}
		});
	}

	/** The curve of the given EC parameters, null if not one of the known curves. */
	public static Curve forECParameterSpec(final ECParameterSpec spec) {
		if (spec == null) return null;
		for (Curve c : EC_CURVES) {
			ECParameterSpec s = c.toECParameterSpec();
			if (s.getOrder().equals(spec.getOrder()) && s.getCurve().getField().equals(spec.getCurve().getField())
				&& s.getCurve().getA().equals(spec.getCurve().getA()) && s.getCurve().getB().equals(spec.getCurve().getB()))
				return c;
		}
		return null;
	}

	public static Curve parse(final String s) {
		if (s == null || s.trim().isEmpty()) throw new IllegalArgumentException("The curve name must not be null or empty");
		// Only these six names map to constants. Any other name, X25519 and X448 included, comes
		// back as a new Curve with no standard name. The library has its own constants for X25519
		// and X448.
		for (Curve c : new Curve[]{P_256, SECP256K1, P_384, P_521, Ed25519, Ed448}) if (c.name.equals(s)) return c;
		return new Curve(s);
	}

	/** The curves a JWS algorithm may use, null if it uses none. */
	public static Set<Curve> forJWSAlgorithm(final JWSAlgorithm alg) {
		if (JWSAlgorithm.ES256.equals(alg)) return Set.of(P_256);
		if (JWSAlgorithm.ES256K.equals(alg)) return Set.of(SECP256K1);
		if (JWSAlgorithm.ES384.equals(alg)) return Set.of(P_384);
		if (JWSAlgorithm.ES512.equals(alg)) return Set.of(P_521);
		if (JWSAlgorithm.EdDSA.equals(alg)) return Set.of(Ed25519, Ed448);
		return null;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof Curve && name.equals(((Curve) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
