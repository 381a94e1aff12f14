// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.id;


import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;


/**
 * Session identifier, an opaque string value.
 */
public final class SID implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String value;


	/**
	 * Creates a new random 256-bit session identifier, Base64URL-encoded.
	 */
	public SID() {
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}


	public SID(final String value) {
		if (value == null || value.trim().isEmpty()) {
			throw new IllegalArgumentException("The SID value must not be null or blank");
		}
		this.value = value;
	}


	public String getValue() {
		return value;
	}


	@Override
	public String toString() {
		return value;
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof SID && value.equals(((SID)o).value);
	}


	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
