// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/** Base64URL encoded value without padding (RFC 4648 section 5). */
public class Base64URL extends Base64 {

	private static final long serialVersionUID = 1L;

	public Base64URL(final String value) {
		super(value);
	}

	public static Base64URL encode(final byte[] bytes) {
		return new Base64URL(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
	}

	public static Base64URL encode(final String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Encodes an unsigned big-endian integer without a leading zero byte. */
	public static Base64URL encode(final BigInteger n) {
		byte[] b = n.toByteArray();
		if (b.length > 1 && b[0] == 0) b = ByteUtils.subArray(b, 1, b.length - 1);
		return encode(b);
	}
}
