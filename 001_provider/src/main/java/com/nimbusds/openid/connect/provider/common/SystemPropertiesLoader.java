package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads additional system properties from a file specified with the
 * {@code -DsystemPropertiesFile=...} Java option.
 */
@ThreadSafe
public class SystemPropertiesLoader implements ServletContextListener {


	/**
	 * The name of the Java system property for the location of the
	 * properties file.
	 */
	public static final String SYSTEM_PROPERTY_NAME = "systemPropertiesFile";


	@Override
	public void contextInitialized(final ServletContextEvent servletContextEvent) {

		// Load the additional system properties from the specified
		// location
		String fileLocation = System.getProperty(SYSTEM_PROPERTY_NAME);

		// A missing or whitespace-only location means no extra file is wanted, not an error.
		if (StringUtils.isBlank(fileLocation)) {
			// OK, do nothing
			return;
		}

		Properties additionalProps = new Properties();

		// The stream is closed by try-with-resources even when parsing fails.
		try (FileInputStream in = new FileInputStream(fileLocation)) {
			additionalProps.load(in);

		} catch (IOException e) {
			String msg = "Couldn't load additional system properties from file " + fileLocation + ": " + e.getMessage();
			ProviderLoggers.MAIN_LOG.fatal("[OP0010] {}", msg);
			// Rethrown so the web application fails to start rather than running without the
			// expected properties.
			throw new ProviderException(msg, e);
		}

		// An empty file is tolerated with a warning and leaves system properties untouched.
		if (additionalProps.isEmpty()) {
			ProviderLoggers.MAIN_LOG.warn("[OP0011] No additional system properties found in file {}", fileLocation);
			return;
		}

		// Only the property names are logged, not their values.
		ProviderLoggers.MAIN_LOG.info("[OP0012] Loaded additional system properties from file {}: {}", fileLocation, additionalProps.stringPropertyNames());

		// Existing system properties with the same names are overwritten by values from the file.
		System.getProperties().putAll(additionalProps);
	}


	@Override
	public void contextDestroyed(final ServletContextEvent servletContextEvent) {

		// Nothing to do
	}
}
