// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** URL query / form-encoded parameter utilities (application/x-www-form-urlencoded, UTF-8). */
public final class URLUtils {

	private URLUtils() { }

	/** Parses a query string into a mutable multi-valued map, empty map for null / blank; malformed escapes are kept as-is. */
	public static Map<String, List<String>> parseParameters(final String query) {
		Map<String, List<String>> params = new LinkedHashMap<>();
		if (query == null || query.isBlank()) return params;
		for (String pair : query.trim().split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String name = decode(i >= 0 ? pair.substring(0, i) : pair);
			String value = i >= 0 ? decode(pair.substring(i + 1)) : "";
			if (name.isEmpty()) continue;
			params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
		return params;
	}

	private static String decode(final String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** Serialises multi-valued parameters; null values are skipped. */
	public static String serializeParameters(final Map<String, List<String>> params) {
		if (params == null || params.isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> en : params.entrySet()) {
			if (en.getKey() == null || en.getValue() == null) continue;
			for (String v : en.getValue()) {
				if (v == null) continue;
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(en.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}

	/** Appends parameters to the query of a URI string, keeping an existing query. */
	public static java.net.URI appendParameters(final java.net.URI uri, final Map<String, List<String>> params) {
		String q = serializeParameters(params);
		if (q.isEmpty()) return uri;
		String s = uri.toString();
		int hash = s.indexOf('#');
		String frag = hash >= 0 ? s.substring(hash) : "";
		String base = hash >= 0 ? s.substring(0, hash) : s;
		return java.net.URI.create(base + (base.contains("?") ? (base.endsWith("?") || base.endsWith("&") ? "" : "&") : "?") + q + frag);
	}
}
