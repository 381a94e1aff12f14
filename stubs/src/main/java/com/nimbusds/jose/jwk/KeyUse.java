// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk;

import java.io.Serializable;
import java.text.ParseException;

/** JWK public key use, "use" (RFC 7517 section 4.2). */
public final class KeyUse implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final KeyUse SIGNATURE = new KeyUse("sig");
	public static final KeyUse ENCRYPTION = new KeyUse("enc");

	private final String identifier;

	public KeyUse(final String identifier) {
		if (identifier == null) throw new IllegalArgumentException("The key use identifier must not be null");
		this.identifier = identifier;
	}

	public String identifier() {
		return identifier;
	}

	public static KeyUse parse(final String s) throws ParseException {
		if (s == null) return null;
		if (s.trim().isEmpty()) throw new ParseException("JWK use value must not be empty or blank", 0);
		if (SIGNATURE.identifier.equals(s)) return SIGNATURE;
		if (ENCRYPTION.identifier.equals(s)) return ENCRYPTION;
		return new KeyUse(s);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof KeyUse && identifier.equals(((KeyUse) o).identifier);
	}

	@Override
	public int hashCode() {
		return identifier.hashCode();
	}

	@Override
	public String toString() {
		return identifier;
	}
}
