package com.nimbusds.openid.connect.provider.common;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Wildcard match utilities.
 */
public class WildcardMatchUtils {


	/**
	 * Tests if the specified string matches the specified wildcard pattern, 
	 * which may starts, ends or contain an asterisk ({@code *}) to match any 
	 * number of arbitrary characters.
	 *
	 * <p>If the pattern equals the asterisk {@code *} all strings match it.
	 *
	 * <p>If the pattern does not contain '*' it is treated as a plain string.
	 *
	 * <p>If the string or pattern are {@code null} the match is positive if 
	 * both are {@code null}.
	 *
	 * @param str     The string under test, {@code null} if none.
	 * @param pattern The pattern to match against, may contain a single 
	 *                asterisk '*'. {@code null} if none.
	 *
	 * @return Returns {@code true} if the specified string matches the 
	 *         specified pattern, {@code false} if not.
	 *
	 * @throws IllegalArgumentException More than one wildcard '*' in the 
	 *                                  pattern. 
	 */
	public static boolean wildcardMatch(final String str, final String pattern) {

		// The order matters: both null matches, then exactly one null fails.
		if (str == null && pattern == null) {
			return true; // happy ending
		}

		if (str == null || pattern == null) {
			return false;
		}

		if (pattern.equals("*")) {
			return true; // happy ending
		}

		// Plain comparison ignores case, but the wildcard branches below are case-sensitive.
		if (! pattern.contains("*")) {
			// Plain string
			return pattern.equalsIgnoreCase(str);
		}

		// The tokenizer drops empty tokens, so "**" or "a**b" pass the two-token limit even though
		// they hold two asterisks.
		StringTokenizer st = new StringTokenizer(pattern, "*");
		List<String> patternTokens = new LinkedList<>();

		while (st.hasMoreTokens()) {
			patternTokens.add(st.nextToken());
		}

		// Patterns such as "a*b*c" give three tokens and are rejected.
		if (patternTokens.size() > 2) {
			throw new IllegalArgumentException("Max one wildcard * allowed");
		}

		// For "*abc" the single token is "abc". The prefix and suffix checks can overlap, so
		// "ab*ba" matches "aba".
		if (pattern.startsWith("*")) {
			// *plain
			return str.endsWith(patternTokens.get(0));
		} else if (pattern.endsWith("*")) {
			// plain*
			return str.startsWith(patternTokens.get(0));
		} else {
			// p*tt*rn
			return str.startsWith(patternTokens.get(0)) && str.endsWith(patternTokens.get(1));
		}
	}
}
