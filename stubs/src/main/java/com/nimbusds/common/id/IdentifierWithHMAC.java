// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.id;


import com.nimbusds.jose.util.Base64URL;


/**
 * Identifiers of the form {@code <key>.<hmac>}, both parts Base64URL.
 */
public final class IdentifierWithHMAC {


	/**
	 * Splits an identifier into its key and HMAC parts without checking
	 * the HMAC.
	 *
	 * @param value The identifier value.
	 *
	 * @return Array of two: the key and the HMAC; the HMAC is
	 *         {@code null} if the value has no HMAC part.
	 */
	public static Base64URL[] parseUnchecked(final String value) {
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("The identifier value must not be null or empty");
		}
		int dot = value.indexOf('.');
		if (dot < 0) {
			return new Base64URL[]{new Base64URL(value), null};
		}
		return new Base64URL[]{new Base64URL(value.substring(0, dot)), new Base64URL(value.substring(dot + 1))};
	}


	private IdentifierWithHMAC() {}
}
