// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.util;

import java.util.*;

/** Multi-valued (parameter) map utilities. */
public final class MultivaluedMapUtils {

	private MultivaluedMapUtils() { }

	/** Returns the first value of a key, null if none. */
	public static <K, V> V getFirstValue(final Map<K, List<V>> map, final K key) {
		if (map == null) return null;
		List<V> values = map.get(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** Keeps the first value of every key. */
	public static <K, V> Map<K, V> toSingleValuedMap(final Map<K, List<V>> map) {
		if (map == null) return null;
		Map<K, V> out = new LinkedHashMap<>();
		map.forEach((k, v) -> out.put(k, v != null && !v.isEmpty() ? v.get(0) : null));
		return out;
	}

}
