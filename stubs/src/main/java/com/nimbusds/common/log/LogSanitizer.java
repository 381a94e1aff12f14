// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.log;


/**
 * Sanitises untrusted values for logging: control characters (CR, LF, ...)
 * are replaced to prevent log injection, and long values are truncated.
 */
public final class LogSanitizer {


	/**
	 * The default maximum length.
	 */
	public static final int DEFAULT_MAX_LENGTH = 250;


	public static String sanitize(final Object o) {
		return sanitize(o, DEFAULT_MAX_LENGTH);
	}


	public static String sanitize(final Object o, final int maxLength) {
		if (o == null) {
			return "null";
		}
		String s = o.toString();
		boolean truncated = s.length() > maxLength;
		if (truncated) {
			s = s.substring(0, maxLength);
		}
		StringBuilder sb = new StringBuilder(s.length() + 3);
		for (char c: s.toCharArray()) {
			sb.append(Character.isISOControl(c) ? '_' : c);
		}
		if (truncated) {
			sb.append("...");
		}
		return sb.toString();
	}


	private LogSanitizer() {}
}
