package com.nimbusds.openid.connect.provider.config;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.MonitorConfiguration;
import com.nimbusds.common.servlet.MonitorServlet;
import com.nimbusds.sessionstore.InternalConfiguration;
import com.nimbusds.sessionstore.TenantConfiguration;

import java.util.Properties;

/**
 * Configuration property validator.
 */
public class ConfigurationValidator {


	/**
	 * Validates the supplied configuration properties.
	 *
	 * @param props The configuration properties.
	 *
	 * @throws ConfigurationException If any of the properties is invalid.
	 */
	public static void validate(final Properties props)
		throws ConfigurationException {

		// Each constructor throws on the first invalid property, so only the first error among
		// these configurations is reported.
		new Configuration(props);
		new TenantConfiguration(props);
		new InternalConfiguration(props);
		new com.nimbusds.authzstore.Configuration(props);
		new MonitorConfiguration(props);
		new MonitorServlet.Configuration(props);
	}
}
