package com.nimbusds.openid.connect.provider.config;

import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.config.SystemPropertiesSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;

/**
 * Sources additional system properties from the properties file at the URL
 * named by the {@code systemPropertiesURL} Java system property, which
 * {@link SystemPropertiesLoader} also sets from the legacy
 * {@code systemPropertiesFile}.
 */
@ThreadSafe
public class URLSystemPropertiesSource implements SystemPropertiesSource {
	
	
	/**
	 * The name of the Java system property for the URL of the
	 * properties file.
	 */
	public static final String SYSTEM_PROPERTY_NAME = "systemPropertiesURL";
	
	
	/**
	 * Reads the properties at the URL named by the
	 * {@code systemPropertiesURL} system property.
	 *
	 * @return The properties, empty if the system property isn't set.
	 *
	 * @throws ProviderException If the properties couldn't be read.
	 */
	@Override
	public Properties getProperties() {
		
		Properties props = new Properties();
		
		String url = System.getProperty(SYSTEM_PROPERTY_NAME);
		
		if (StringUtils.isBlank(url)) {
			return props;
		}
		
		try (InputStream in = URI.create(url.trim()).toURL().openStream()) {
			props.load(in);
		} catch (IOException | IllegalArgumentException e) {
			String msg = "Couldn't load additional system properties from " + url + ": " + e.getMessage();
			ProviderLoggers.MAIN.fatal("[OP0010] {}", msg);
			throw new ProviderException(msg, e);
		}
		
		ProviderLoggers.MAIN.info("[OP0013] Loaded additional system properties from {}: {}", url, props.stringPropertyNames());
		return props;
	}
}
