// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.id;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.*;

import com.nimbusds.jose.util.Base64URL;

/**
 * Base of string identifiers. Equality is by value between instances of
 * the same class or of a subclass of the other's class.
 */
public class Identifier implements Serializable, Comparable<Identifier> {

	private static final long serialVersionUID = 1L;

	/** Default byte length of random identifiers. */
	public static final int DEFAULT_BYTE_LENGTH = 32;

	static final SecureRandom SECURE_RANDOM = new SecureRandom();

	private final String value;

	public Identifier(final String value) {
		if (value == null || value.isBlank()) throw new IllegalArgumentException("The value must not be null or empty string");
		this.value = value;
	}

	/** Creates a random Base64URL identifier of the given byte length. */
	public Identifier(final int byteLength) {
		if (byteLength < 1) throw new IllegalArgumentException("The byte length must be a positive integer");
		byte[] n = new byte[byteLength];
		SECURE_RANDOM.nextBytes(n);
		value = Base64URL.encode(n).toString();
	}

	public Identifier() { this(DEFAULT_BYTE_LENGTH); }

	public String getValue() { return value; }

	public String toJSONString() { return net.minidev.json.JSONValue.toJSONString(value); }

	public static List<String> toStringList(final Collection<? extends Identifier> ids) {
		if (ids == null) return Collections.emptyList();
		List<String> out = new ArrayList<>(ids.size());
		for (Identifier id : ids) out.add(id.getValue());
		return out;
	}

	@Override
	public int compareTo(final Identifier other) { return value.compareTo(other.value); }

	@Override
	public String toString() { return value; }

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof Identifier)) return false;
		if (!getClass().isInstance(o) && !o.getClass().isInstance(this)) return false;
		return value.equals(((Identifier) o).value);
	}

	@Override
	public int hashCode() { return value.hashCode(); }
}
