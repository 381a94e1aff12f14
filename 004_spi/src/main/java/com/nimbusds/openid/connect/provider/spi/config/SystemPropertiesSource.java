package com.nimbusds.openid.connect.provider.spi.config;

import java.util.Properties;

/**
 * Service Provider Interface (SPI) for sourcing additional Java system
 * properties at provider start-up, for example from a secrets store.
 * Implementations are loaded with {@link java.util.ServiceLoader};
 * several may be present.
 */
public interface SystemPropertiesSource {


	/**
	 * Returns the properties to add to the system properties.
	 *
	 * @return The properties, empty if none.
	 */
	Properties getProperties();
}
