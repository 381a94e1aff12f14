package com.nimbusds.openid.connect.provider.spi;

import com.nimbusds.common.spi.ServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service Provider Interface (SPI) loader utility.
 */
public class ExtendedServiceLoaderUtility {
	
	
	/**
	 * Loads the enabled and initialises a single OpenID Connect Provider
	 * SPI implementation. A single enabled OpenID Connect Provider SPI
	 * is selected for loading.
	 *
	 * @param tClass      The SPI class to load.
	 * @param initContext The context for initialising the SPI.
	 * @param loadedLogCode The code to log on SPI class loading. Must be
	 *                      of length 6.
	 *
	 * @return The enabled SPI, {@code null} if no enabled SPI was
	 *         found.
	 */
	public static <T extends Lifecycle> @Nullable T loadSingleEnabled(final Class<T> tClass,
								final InitContext initContext,
								final String loadedLogCode) {
		
		// Every discovered implementation is initialised, disabled ones included, before the
		// enabled check runs.
		Set<T> services = loadMultiple(tClass, initContext, loadedLogCode);

		// Detect enabled services
		Set<T> enabledServices = new HashSet<>();

		for (T service: services) {

			if (service.isEnabled()) {
				enabledServices.add(service);
			}
		}

		// Having none enabled is a valid configuration; callers must handle the null return.
		if (enabledServices.isEmpty()) {
			ProviderLoggers.MAIN.info("[OP0251] No enabled {} found", tClass.getSimpleName());
			return null;
		}

		// More than one enabled implementation is a fatal configuration error, because the choice
		// between them would be arbitrary.
		if (enabledServices.size() > 1) {

			Set<String> classNames = new HashSet<>();

			for (T handler: enabledServices) {
				classNames.add(handler.getClass().getName());
			}

			String msg = "More than one enabled " + tClass.getSimpleName() + " found, must be at most one: " + classNames;

			ProviderLoggers.MAIN.fatal("[OP0252] {}", msg);

			throw new ProviderException(msg);
		}

		// Assertions only run when enabled with -ea; at this point the size has already been
		// proven to be exactly 1.
		assert enabledServices.size() == 1;

		return enabledServices.iterator().next();
	}


	/**
	 * Load multiple OpenID Connect Provider SPI implementations, while
	 * discarding any enabled / disabled configuration.
	 *
	 * @param <T>           The SPI class.
	 * @param tClass        The SPI class to load.
	 * @param initContext   The context for initialising the SPI.
	 * @param loadedLogCode The code to log on SPI class loading. Must be
	 *                      of length 6.
	 *
	 * @return The loaded SPI implementations, empty set if none.
	 */
	public static<T extends Lifecycle> Set<T> loadMultiple(final Class<T> tClass,
			final InitContext initContext, final String loadedLogCode) {
		
		// The cast picks the overload that takes an additional implementation and passes null, so
		// no extra implementation is added.
		return loadMultiple(tClass, (T)null, initContext, loadedLogCode);
	}
	
	
	/**
	 * Load multiple OpenID Connect Provider SPI implementations, with
	 * addition of an existing implementation, while discarding any
	 * enabled / disabled configuration.
	 *
	 * @param <T>           The SPI class.
	 * @param tClass        The SPI class to load.
	 * @param additional    The SPI implementation to add to the
	 *                      discovered set, {@code null} if none.
	 * @param initContext   The context for initialising the SPI.
	 * @param loadedLogCode The code to log on SPI class loading. Must be
	 *                      of length 6.
	 *
	 * @return The loaded SPI implementations, empty set if none.
	 */
	public static<T extends Lifecycle> Set<T> loadMultiple(final Class<T> tClass,
							       @Nullable final T additional,
							       final InitContext initContext,
							       final String loadedLogCode) {
		
		// Assertions only run with -ea; without it a code of the wrong length is not rejected and
		// goes straight into the log prefix.
		assert loadedLogCode.length() == 6;
		
		Set<T> services = ServiceLoaderUtility.loadMultiple(tClass, null);
		
		if (additional != null) {
			// Make mutable set
			services = new HashSet<>(services);
			// In a hash set, an additional instance equal to a discovered one is dropped instead
			// of being initialised twice.
			services.add(additional);
			services = Collections.unmodifiableSet(services);
		}
		
		for (T service: services) {
			// The first failing init aborts the whole load. Services already initialised are not
			// shut down, and any later ones are never initialised.
			try {
				service.init(initContext);
			} catch (Exception e) {
				String msg = "Couldn't initialize " + service.getClass().getCanonicalName() + ": " + e.getMessage();

				ProviderLoggers.MAIN.fatal("[OP0250] {}", msg);
				
				throw new ProviderException(msg, e);
			}
			
			ProviderLoggers.MAIN.info("[{}] Loaded {}: class={} enabled={}", loadedLogCode, tClass.getSimpleName(), service.getClass().getCanonicalName(), service.isEnabled());
		}
		
		return services;
	}
	
	
	/**
	 * Prevents instantiation.
	 */
	private ExtendedServiceLoaderUtility() {}
}
