package com.nimbusds.openid.connect.provider.spi;

/**
 * Lifecycle of a Service Provider Interface (SPI) implementation: it is
 * initialised once after loading, may be enabled or disabled by its
 * configuration, and is shut down when the provider stops.
 */
public interface Lifecycle {


	/**
	 * Initialises the SPI implementation after it is loaded. The
	 * default implementation does nothing.
	 *
	 * @param initContext The initialisation context. Can be used to
	 *                    retrieve configuration and other resources.
	 *                    Must not be {@code null}.
	 *
	 * @throws Exception If initialisation failed.
	 */
	default void init(final InitContext initContext)
		throws Exception {
	}


	/**
	 * Checks if the SPI implementation is enabled and can handle
	 * requests. The default implementation returns {@code true}.
	 *
	 * @return {@code true} if enabled, {@code false} if disabled.
	 */
	default boolean isEnabled() {
		return true;
	}


	/**
	 * Shuts down the SPI implementation, releasing any resources. The
	 * default implementation does nothing.
	 *
	 * @throws Exception If shutdown failed.
	 */
	default void shutdown()
		throws Exception {
	}
}
