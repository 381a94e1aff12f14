// Stand-in for the maker's language tag library class of this name (only the members this project calls).
package com.nimbusds.langtag;


import java.util.Locale;
import java.util.regex.Pattern;


/**
 * Language tag per RFC 5646 (BCP 47). Tags compare case-insensitively; the
 * string form uses the RFC 5646 section 2.1.1 case conventions.
 */
public final class LangTag {


	/**
	 * The RFC 5646 section 2.1 langtag / privateuse / grandfathered
	 * syntax, case-insensitive.
	 */
	private static final Pattern SYNTAX = Pattern.compile(
		"(?i)^(?:" +
		"(?:[a-z]{2,3}(?:-[a-z]{3}){0,3}|[a-z]{4}|[a-z]{5,8})" +   // language
		"(?:-[a-z]{4})?" +                                          // script
		"(?:-(?:[a-z]{2}|[0-9]{3}))?" +                             // region
		"(?:-(?:[a-z0-9]{5,8}|[0-9][a-z0-9]{3}))*" +                // variants
		"(?:-[0-9a-wy-z](?:-[a-z0-9]{2,8})+)*" +                    // extensions
		"(?:-x(?:-[a-z0-9]{1,8})+)?" +                              // private use
		"|x(?:-[a-z0-9]{1,8})+" +
		"|[a-z]{1,3}(?:-[a-z0-9]{2,8}){1,2}" +                      // irregular / regular grandfathered
		")$");


	private final String value;


	private LangTag(final String value) {
		this.value = value;
	}


	/**
	 * Parses a language tag.
	 *
	 * @param s The string to parse.
	 *
	 * @return The language tag, {@code null} if the string is {@code null}
	 *         or blank.
	 *
	 * @throws LangTagException If the string is not a valid tag.
	 */
	public static LangTag parse(final String s)
		throws LangTagException {

		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		String t = s.trim();
		if (!SYNTAX.matcher(t).matches()) {
			throw new LangTagException("Invalid language tag: " + t);
		}
		return new LangTag(normalize(t));
	}


	/**
	 * Applies the RFC 5646 case conventions: language lower case, script
	 * title case, region upper case, the rest lower case.
	 */
	private static String normalize(final String t) {
		String[] parts = t.toLowerCase(Locale.ROOT).split("-");
		StringBuilder sb = new StringBuilder(parts[0]);
		boolean singletonSeen = parts[0].length() == 1;
		for (int i = 1; i < parts.length; i++) {
			String p = parts[i];
			if (p.length() == 1) {
				singletonSeen = true;
			} else if (!singletonSeen && p.length() == 4 && Character.isLetter(p.charAt(0))) {
				p = Character.toUpperCase(p.charAt(0)) + p.substring(1);
			} else if (!singletonSeen && p.length() == 2) {
				p = p.toUpperCase(Locale.ROOT);
			}
			sb.append('-').append(p);
		}
		return sb.toString();
	}


	@Override
	public String toString() {
		return value;
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof LangTag && value.equalsIgnoreCase(((LangTag)o).value);
	}


	@Override
	public int hashCode() {
		return value.toLowerCase(Locale.ROOT).hashCode();
	}
}
