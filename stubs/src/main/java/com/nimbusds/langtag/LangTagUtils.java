// Stand-in for the maker's language tag library class of this name (only the members this project calls).
package com.nimbusds.langtag;


import java.util.*;


/**
 * Language tag utilities, chiefly for OpenID Connect claim names with a
 * {@code #lang-tag} suffix.
 */
public final class LangTagUtils {


	/**
	 * Strips the language tag suffix from a claim name, e.g.
	 * {@code name#en-GB} becomes {@code name}.
	 */
	public static String strip(final String claimName) {
		if (claimName == null) {
			return null;
		}
		int pos = claimName.indexOf('#');
		return pos < 0 ? claimName : claimName.substring(0, pos);
	}


	/**
	 * Strips the language tag suffixes from a set of claim names.
	 *
	 * @return The stripped names, {@code null} if the set is {@code null}.
	 */
	public static Set<String> strip(final Set<String> claimNames) {
		if (claimNames == null) {
			return null;
		}
		Set<String> out = new LinkedHashSet<>();
		for (String n: claimNames) {
			out.add(strip(n));
		}
		return out;
	}


	/**
	 * Parses a list of language tags.
	 *
	 * @return The tags, {@code null} if the input is {@code null}.
	 */
	public static List<LangTag> parseLangTagList(final String ... values)
		throws LangTagException {
		if (values == null) {
			return null;
		}
		List<LangTag> out = new ArrayList<>(values.length);
		for (String v: values) {
			LangTag tag = LangTag.parse(v);
			if (tag != null) {
				out.add(tag);
			}
		}
		return out;
	}


	/**
	 * Converts language tags to their string forms.
	 *
	 * @return The strings, {@code null} if the input is {@code null}.
	 */
	public static List<String> toStringList(final List<LangTag> tags) {
		if (tags == null) {
			return null;
		}
		List<String> out = new ArrayList<>(tags.size());
		for (LangTag t: tags) {
			out.add(t.toString());
		}
		return out;
	}


	private LangTagUtils() {}
}
