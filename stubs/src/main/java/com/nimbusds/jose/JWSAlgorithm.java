// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

/** JSON Web Signature (JWS) algorithm name (RFC 7518 section 3, RFC 8037, RFC 8812). */
public final class JWSAlgorithm extends Algorithm {

	private static final long serialVersionUID = 1L;

	public static final JWSAlgorithm HS256 = new JWSAlgorithm("HS256");
	public static final JWSAlgorithm HS384 = new JWSAlgorithm("HS384");
	public static final JWSAlgorithm HS512 = new JWSAlgorithm("HS512");
	public static final JWSAlgorithm RS256 = new JWSAlgorithm("RS256");
	public static final JWSAlgorithm RS384 = new JWSAlgorithm("RS384");
	public static final JWSAlgorithm RS512 = new JWSAlgorithm("RS512");
	public static final JWSAlgorithm ES256 = new JWSAlgorithm("ES256");
	public static final JWSAlgorithm ES256K = new JWSAlgorithm("ES256K");
	public static final JWSAlgorithm ES384 = new JWSAlgorithm("ES384");
	public static final JWSAlgorithm ES512 = new JWSAlgorithm("ES512");
	public static final JWSAlgorithm PS256 = new JWSAlgorithm("PS256");
	public static final JWSAlgorithm PS384 = new JWSAlgorithm("PS384");
	public static final JWSAlgorithm PS512 = new JWSAlgorithm("PS512");
	public static final JWSAlgorithm EdDSA = new JWSAlgorithm("EdDSA");

	/** Families of JWS algorithms, in preference order. */
	public static final class Family extends AlgorithmFamily<JWSAlgorithm> {

		public static final Family HMAC_SHA = new Family(HS256, HS384, HS512);
		public static final Family RSA = new Family(RS256, RS384, RS512, PS256, PS384, PS512);
		public static final Family EC = new Family(ES256, ES256K, ES384, ES512);
		public static final Family ED = new Family(EdDSA);
		/** All asymmetric (public key) signature algorithms. */
		public static final Family SIGNATURE = new Family(union(new JWSAlgorithm[0], RSA, EC, ED));

		public Family(final JWSAlgorithm... algs) {
			super(algs);
		}
	}

	public JWSAlgorithm(final String name) {
		super(name);
	}

	/** Parses a JWS algorithm name, returning the matching constant where one exists. */
	public static JWSAlgorithm parse(final String s) {
		for (JWSAlgorithm a : new JWSAlgorithm[]{HS256, HS384, HS512, RS256, RS384, RS512, ES256, ES256K, ES384, ES512, PS256, PS384, PS512, EdDSA}) {
			if (a.getName().equals(s)) return a;
		}
		return new JWSAlgorithm(s);
	}
}
