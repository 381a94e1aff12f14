package com.nimbusds.openid.connect.provider.common;

import java.util.Properties;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Replaces the underscore characters in the keys of the system properties 
 * with dots.
 */
@ThreadSafe
public class SystemPropertyNameDotRestore implements ServletContextListener {
	
	
	/**
	 * Replaces the underscore characters with dots in the specified
	 * system properties.
	 *
	 * @param props The system properties.
	 *
	 * @return The modified system properties.
	 */
	public static Properties replaceUnderscoresWithDotsInPropertyNames(final @Nullable Properties props) {
		
		// A null input gives an empty result rather than an exception.
		Properties out = new Properties();
		
		if (props == null) {
		    return out;
		}
		
		for (String key: props.stringPropertyNames()) {
		
			// Every underscore is replaced, e.g. a_b_c becomes a.b.c; two keys mapping to the same
			// dotted name keep whichever is put last.
			String newKey = key.replaceAll("_", ".");
			out.put(newKey, props.getProperty(key));
		}
		
		return out;
	}
	

	@Override
	public void contextInitialized(final ServletContextEvent servletContextEvent) {

		// Add a dotted copy of each system property, e.g.
		// cross_origin_enabled -> cross.origin.enabled
		Properties sysProps = System.getProperties();
		// Original underscore keys are kept; the dotted copies are added alongside and overwrite
		// any existing dotted property of the same name.
		Properties updatedSysProps = replaceUnderscoresWithDotsInPropertyNames(sysProps);
		System.getProperties().putAll(updatedSysProps);
	}


	@Override
	public void contextDestroyed(final ServletContextEvent servletContextEvent) {

		// Nothing to do
	}
}
