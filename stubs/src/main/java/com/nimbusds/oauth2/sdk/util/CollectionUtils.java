// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.util;

import java.util.Collection;

/** Null-safe collection utilities. */
public final class CollectionUtils {

	private CollectionUtils() { }

	public static boolean isEmpty(final Collection<?> c) { return c == null || c.isEmpty(); }

	public static boolean isNotEmpty(final Collection<?> c) { return !isEmpty(c); }

	public static <T> boolean contains(final Collection<T> c, final T item) { return c != null && c.contains(item); }
}
