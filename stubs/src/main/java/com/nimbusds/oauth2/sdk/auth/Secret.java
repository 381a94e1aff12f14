// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import com.nimbusds.jose.util.Base64URL;

/** Client secret with optional expiration; compared in constant time. */
public class Secret implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Default byte length of generated secrets. */
	public static final int DEFAULT_BYTE_LENGTH = 32;

	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	private byte[] value;
	private final Date expDate;

	public Secret() { this(DEFAULT_BYTE_LENGTH); }

	/** Generates a random Base64URL secret of the given byte length. */
	public Secret(final int byteLength) { this(byteLength, null); }

	public Secret(final int byteLength, final Date expDate) {
		if (byteLength < 1) throw new IllegalArgumentException("The byte length must be a positive integer");
		byte[] n = new byte[byteLength];
		SECURE_RANDOM.nextBytes(n);
		value = Base64URL.encode(n).toString().getBytes(StandardCharsets.UTF_8);
		this.expDate = expDate;
	}

	public Secret(final String value) { this(value, null); }

	public Secret(final String value, final Date expDate) {
		this.value = value != null ? value.getBytes(StandardCharsets.UTF_8) : null;
		this.expDate = expDate;
	}

	/** The value, null if erased. */
	public String getValue() { return value != null ? new String(value, StandardCharsets.UTF_8) : null; }

	/** The UTF-8 bytes of the value, null if erased. */
	public byte[] getValueBytes() { return value != null ? value.clone() : null; }

	/** The SHA-256 of the value bytes, null if erased. */
	public byte[] getSHA256() {
		byte[] bytes = getValueBytes();
		if (bytes == null) return null;
		try {
			return MessageDigest.getInstance("SHA-256").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Overwrites and discards the value. */
	public void erase() {
		if (value != null) Arrays.fill(value, (byte) 0);
		value = null;
	}

	public Date getExpirationDate() { return expDate; }

	public boolean expired() { return expDate != null && expDate.before(new Date()); }

	/** Constant-time comparison of the SHA-256 digests of the values. */
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof Secret)) return false;
		byte[] a = getSHA256(), b = ((Secret) o).getSHA256();
		return a != null && b != null && MessageDigest.isEqual(a, b);
	}

	@Override
	public int hashCode() { return Arrays.hashCode(getSHA256()); }
}
