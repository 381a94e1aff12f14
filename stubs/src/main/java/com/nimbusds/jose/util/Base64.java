// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.util;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;

/** Base64 encoded value (RFC 4648 section 4). */
public class Base64 implements JSONAware, Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;

	public Base64(final String value) {
		if (value == null) throw new IllegalArgumentException("The Base64 value must not be null");
		this.value = value;
	}

	/**
	 * Decodes the value, in either alphabet; characters outside the
	 * alphabet (whitespace, padding, others) are skipped, so decoding
	 * never fails.
	 */
	public byte[] decode() {
		String s = value.replace('-', '+').replace('_', '/').replaceAll("[^A-Za-z0-9+/]", "");
		// A lone trailing character holds no whole byte
		return java.util.Base64.getDecoder().decode(s.length() % 4 == 1 ? s.substring(0, s.length() - 1) : s);
	}

	public BigInteger decodeToBigInteger() {
		return new BigInteger(1, decode());
	}

	public String decodeToString() {
		return new String(decode(), StandardCharsets.UTF_8);
	}

	public static Base64 encode(final byte[] bytes) {
		return new Base64(java.util.Base64.getEncoder().encodeToString(bytes));
	}

	public static Base64 encode(final String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String toJSONString() {
		return "\"" + JSONValue.escape(value) + "\"";
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof Base64 && o.getClass() == getClass() && value.equals(o.toString());
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
