// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

/** JSON Web Encryption (JWE) key management algorithm name (RFC 7518 section 4). */
public final class JWEAlgorithm extends Algorithm {

	private static final long serialVersionUID = 1L;

	public static final JWEAlgorithm RSA1_5 = new JWEAlgorithm("RSA1_5");
	public static final JWEAlgorithm RSA_OAEP = new JWEAlgorithm("RSA-OAEP");
	public static final JWEAlgorithm RSA_OAEP_256 = new JWEAlgorithm("RSA-OAEP-256");
	public static final JWEAlgorithm A128KW = new JWEAlgorithm("A128KW");
	public static final JWEAlgorithm A192KW = new JWEAlgorithm("A192KW");
	public static final JWEAlgorithm A256KW = new JWEAlgorithm("A256KW");
	public static final JWEAlgorithm DIR = new JWEAlgorithm("dir");
	public static final JWEAlgorithm ECDH_ES = new JWEAlgorithm("ECDH-ES");
	public static final JWEAlgorithm ECDH_ES_A128KW = new JWEAlgorithm("ECDH-ES+A128KW");
	public static final JWEAlgorithm ECDH_ES_A192KW = new JWEAlgorithm("ECDH-ES+A192KW");
	public static final JWEAlgorithm ECDH_ES_A256KW = new JWEAlgorithm("ECDH-ES+A256KW");
	public static final JWEAlgorithm A128GCMKW = new JWEAlgorithm("A128GCMKW");
	public static final JWEAlgorithm A192GCMKW = new JWEAlgorithm("A192GCMKW");
	public static final JWEAlgorithm A256GCMKW = new JWEAlgorithm("A256GCMKW");

	/** Families of JWE algorithms, in preference order. */
	public static final class Family extends AlgorithmFamily<JWEAlgorithm> {

		public static final Family RSA = new Family(RSA_OAEP_256, RSA_OAEP, RSA1_5);
		public static final Family AES_KW = new Family(A128KW, A192KW, A256KW);
		public static final Family ECDH_ES = new Family(JWEAlgorithm.ECDH_ES, ECDH_ES_A128KW, ECDH_ES_A192KW, ECDH_ES_A256KW);
		public static final Family AES_GCM_KW = new Family(A128GCMKW, A192GCMKW, A256GCMKW);
		public static final Family ASYMMETRIC = new Family(union(new JWEAlgorithm[0], RSA, ECDH_ES));
		public static final Family SYMMETRIC = new Family(union(new JWEAlgorithm[0], AES_KW, AES_GCM_KW, java.util.Set.of(DIR)));

		public Family(final JWEAlgorithm... algs) {
			super(algs);
		}
	}

	public JWEAlgorithm(final String name) {
		super(name);
	}

	/** Parses a JWE algorithm name, returning the matching constant where one exists. */
	public static JWEAlgorithm parse(final String s) {
		for (JWEAlgorithm a : new JWEAlgorithm[]{RSA1_5, RSA_OAEP, RSA_OAEP_256, A128KW, A192KW, A256KW, DIR, ECDH_ES,
			ECDH_ES_A128KW, ECDH_ES_A192KW, ECDH_ES_A256KW, A128GCMKW, A192GCMKW, A256GCMKW}) {
			if (a.getName().equals(s)) return a;
		}
		// PBES2 names such as "PBES2-HS256+A128KW" reach this line in this stub and get a new
		// instance, whereas the library's parse returns its own constants for them; equals still
		// matches them by name.
		return new JWEAlgorithm(s);
	}
}
