package com.nimbusds.openid.connect.provider.common;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Collection to string helpers, e.g. for default configuration property
 * values.
 */
public final class CollectionStringUtils {
	
	
	/**
	 * Returns the string representations of the items of the specified
	 * collection, in iteration order.
	 *
	 * @param collection The collection, {@code null} if none.
	 *
	 * @return The string list, empty if none.
	 */
	public static List<String> toStringList(final Collection<?> collection) {
		
		if (collection == null) {
			return List.of();
		}
		return collection.stream().map(String::valueOf).collect(Collectors.toList());
	}
	
	
	/**
	 * Returns a comma separated list of the string representations of
	 * the items of the specified collection, in iteration order.
	 *
	 * @param collection The collection, {@code null} if none.
	 *
	 * @return The comma separated list, empty string if none.
	 */
	public static String toCommaSeparatedList(final Collection<?> collection) {
		
		return String.join(",", toStringList(collection));
	}
	
	
	private CollectionStringUtils() {}
}
