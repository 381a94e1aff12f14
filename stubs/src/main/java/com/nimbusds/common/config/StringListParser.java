// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.config;


import java.util.ArrayList;
import java.util.List;


/**
 * Parses comma and / or white space separated string lists.
 */
public final class StringListParser {


	/**
	 * Parses a string list.
	 *
	 * @param s The string, may be {@code null}.
	 *
	 * @return The list items, empty if none.
	 */
	public static List<String> parse(final String s) {
		List<String> out = new ArrayList<>();
		if (s == null) {
			return out;
		}
		for (String item: s.split("[\\s,]+")) {
			if (!item.isEmpty()) {
				out.add(item);
			}
		}
		return out;
	}


	private StringListParser() {}
}
