// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

/** JWE content encryption method name (RFC 7518 section 5, XChaCha20-Poly1305). */
public final class EncryptionMethod extends Algorithm {

	private static final long serialVersionUID = 1L;

	public static final EncryptionMethod A128CBC_HS256 = new EncryptionMethod("A128CBC-HS256", 256);
	public static final EncryptionMethod A192CBC_HS384 = new EncryptionMethod("A192CBC-HS384", 384);
	public static final EncryptionMethod A256CBC_HS512 = new EncryptionMethod("A256CBC-HS512", 512);
	public static final EncryptionMethod A128GCM = new EncryptionMethod("A128GCM", 128);
	public static final EncryptionMethod A192GCM = new EncryptionMethod("A192GCM", 192);
	public static final EncryptionMethod A256GCM = new EncryptionMethod("A256GCM", 256);
	public static final EncryptionMethod XC20P = new EncryptionMethod("XC20P", 256);

	/** Families of content encryption methods, in preference order. */
	public static final class Family extends AlgorithmFamily<EncryptionMethod> {

		public static final Family AES_CBC_HMAC_SHA = new Family(A128CBC_HS256, A192CBC_HS384, A256CBC_HS512);
		public static final Family AES_GCM = new Family(A128GCM, A192GCM, A256GCM);

		public Family(final EncryptionMethod... encs) {
			super(encs);
		}
	}

	private final int cekBitLength;

	public EncryptionMethod(final String name, final int cekBitLength) {
		super(name);
		this.cekBitLength = cekBitLength;
	}

	public EncryptionMethod(final String name) {
		this(name, 0);
	}

	/** The content encryption key length in bits, zero if unknown. */
	public int cekBitLength() {
		return cekBitLength;
	}

	/** Parses a method name, returning the matching constant where one exists. */
	public static EncryptionMethod parse(final String s) {
		for (EncryptionMethod m : new EncryptionMethod[]{A128CBC_HS256, A192CBC_HS384, A256CBC_HS512, A128GCM, A192GCM, A256GCM, XC20P}) {
			if (m.getName().equals(s)) return m;
		}
		return new EncryptionMethod(s);
	}
}
