// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.spi;


import java.util.LinkedHashSet;
import java.util.ServiceLoader;
import java.util.Set;


/**
 * Loads Service Provider Interface (SPI) implementations with
 * {@link ServiceLoader} (META-INF/services).
 */
public final class ServiceLoaderUtility {


	/**
	 * Loads a single implementation.
	 *
	 * @param tClass      The SPI interface.
	 * @param defaultImpl The implementation to return if none is found,
	 *                    {@code null} if none.
	 *
	 * @return The implementation, or the default.
	 *
	 * @throws RuntimeException If more than one implementation is found.
	 */
	public static <T> T loadSingle(final Class<T> tClass, final T defaultImpl) {
		Set<T> found = load(tClass);
		if (found.size() > 1) {
			throw new RuntimeException("More than one " + tClass.getName() + " SPI implementation found: " + found.size());
		}
		return found.isEmpty() ? defaultImpl : found.iterator().next();
	}


	/**
	 * Loads all implementations.
	 *
	 * @param tClass      The SPI interface.
	 * @param defaultImpl The implementation to return if none is found,
	 *                    {@code null} if none.
	 *
	 * @return The implementations, or the default; empty if none.
	 */
	public static <T> Set<T> loadMultiple(final Class<T> tClass, final T defaultImpl) {
		Set<T> found = load(tClass);
		if (found.isEmpty() && defaultImpl != null) {
			found.add(defaultImpl);
		}
		return found;
	}


	private static <T> Set<T> load(final Class<T> tClass) {
		Set<T> found = new LinkedHashSet<>();
		for (T t: ServiceLoader.load(tClass)) {
			found.add(t);
		}
		return found;
	}


	private ServiceLoaderUtility() {}
}
