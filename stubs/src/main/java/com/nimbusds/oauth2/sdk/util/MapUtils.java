// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.util;

import java.util.Map;

/** Null-safe map utilities. */
public final class MapUtils {

	private MapUtils() { }

	public static boolean isEmpty(final Map<?, ?> m) { return m == null || m.isEmpty(); }

	public static boolean isNotEmpty(final Map<?, ?> m) { return !isEmpty(m); }
}
