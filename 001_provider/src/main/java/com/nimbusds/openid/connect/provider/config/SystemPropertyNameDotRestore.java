package com.nimbusds.openid.connect.provider.config;

import java.util.Properties;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Restores system property names containing dots (.) where underscores were
 * configured as a substitute.
 */
@ThreadSafe
public class SystemPropertyNameDotRestore implements ServletContextListener {


	/**
	 * Replaces underscores (_) with dots (.) in the specified properties
	 * names.
	 *
	 * @param props The original properties. May be {@code null}.
	 *
	 * @return New properties with modified names (in case of a
	 *         {@code null} input an empty properties are returned).
	 */
	public static Properties replaceUnderscoresWithDotsInPropertyNames(@Nullable final Properties props) {

		Properties out = new Properties();

		if (props == null) {
			return out;
		}

		for (String key: props.stringPropertyNames()) {
			// Every underscore is replaced, including ones meant to stay. Example: "op_issuer"
			// becomes "op.issuer".
			String newKey = key.replaceAll("_", ".");
			out.put(newKey, props.getProperty(key));
		}

		return out;
	}


	@Override
	public void contextInitialized(final ServletContextEvent servletContextEvent) {

		Properties sysProps = System.getProperties();
		Properties updatedSysProps = replaceUnderscoresWithDotsInPropertyNames(sysProps);

		// The original underscore names are kept; the dotted copies are added and overwrite any
		// existing property with the same dotted name.
		System.getProperties().putAll(updatedSysProps);
	}


	@Override
	public void contextDestroyed(final ServletContextEvent servletContextEvent) {
		// NOP
	}
}
