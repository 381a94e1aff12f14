// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.util;

/** Null-safe string utilities. */
public final class StringUtils {

	private StringUtils() { }

	public static boolean isBlank(final String s) { return s == null || s.isBlank(); }

	public static boolean isNotBlank(final String s) { return !isBlank(s); }
}
