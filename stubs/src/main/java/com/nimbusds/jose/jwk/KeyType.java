// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk;

import java.io.Serializable;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;

/** JWK key type, "kty" (RFC 7518 section 6.1, RFC 8037). */
public final class KeyType implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final KeyType EC = new KeyType("EC");
	public static final KeyType RSA = new KeyType("RSA");
	public static final KeyType OCT = new KeyType("oct");
	public static final KeyType OKP = new KeyType("OKP");

	private final String value;

	public KeyType(final String value) {
		if (value == null) throw new IllegalArgumentException("The key type value must not be null");
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static KeyType parse(final String s) {
		for (KeyType t : new KeyType[]{EC, RSA, OCT, OKP}) if (t.value.equals(s)) return t;
		return new KeyType(s);
	}

	/** The key type an algorithm uses, null if not known. */
	public static KeyType forAlgorithm(final Algorithm alg) {
		if (alg == null) return null;
		if (JWSAlgorithm.Family.RSA.contains(alg) || JWEAlgorithm.Family.RSA.contains(alg)) return RSA;
		if (JWSAlgorithm.Family.EC.contains(alg) || JWEAlgorithm.Family.ECDH_ES.contains(alg)) return EC;
		// PBES2 algorithms fall through to null in this stub, while the library maps them to oct.
		if (JWSAlgorithm.Family.HMAC_SHA.contains(alg) || JWEAlgorithm.Family.SYMMETRIC.contains(alg)) return OCT;
		if (JWSAlgorithm.Family.ED.contains(alg)) return OKP;
		return null;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof KeyType && value.equals(((KeyType) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
