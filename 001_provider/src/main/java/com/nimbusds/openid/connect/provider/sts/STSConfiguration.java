package com.nimbusds.openid.connect.provider.sts;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Security Token Service (STS) configuration.
 *
 * <p>Configuration properties are prefixed with 'op.sts.'.
 */
@Immutable
public class STSConfiguration implements LoggableConfiguration {
	
	
	/**
	 * Prefix for configuration properties.
	 */
	public static final String PREFIX = "op.sts.";
	
	
	/**
	 * Enables the STS.
	 */
	public final boolean enable;
	
	
	/**
	 * Creates a new STS configuration from the specified properties.
	 *
	 * @param props The properties to parse. Must not be {@code null}.
	 *
	 * @throws ConfigurationException If a parsing error occurred.
	 */
	public STSConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			enable = pr.getOptBoolean(PREFIX + "enable", false);
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		
		ProviderLoggers.MAIN.info("[OP0056] STS enabled: {}", enable);
	}
}
