package com.nimbusds.openid.connect.provider.spi.impl.grants.handlers;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.openid.connect.provider.spi.impl.common.Loggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

/**
 * Base grant handler configuration.
 *
 * <pre>
 * [prefix]enable = &lt;boolean&gt;
 * </pre>
 */
public abstract class BaseGrantHandlerConfiguration implements LoggableConfiguration {


	/**
	 * Enables the grant handler. Defaults to {@code false}.
	 */
	public final boolean enable;


	/**
	 * A short, human-friendly name of the grant handler, for logging.
	 */
	public final String grantShortName;


	/**
	 * The structured data event log prefix.
	 */
	public final String logPrefix;


	/**
	 * Creates a new grant handler configuration from the specified
	 * properties.
	 *
	 * @param prefix         The configuration property name prefix.
	 * @param props          The configuration properties. Must not be
	 *                       {@code null}.
	 * @param grantShortName A short, human-friendly name of the grant
	 *                       handler, for logging.
	 * @param logPrefix      The structured data event log prefix.
	 *
	 * @throws ConfigurationException On a configuration exception.
	 */
	protected BaseGrantHandlerConfiguration(final String prefix,
						final Properties props,
						final String grantShortName,
						final String logPrefix)
		throws ConfigurationException {

		this.grantShortName = grantShortName;
		this.logPrefix = logPrefix;

		try {
			enable = new PropertyRetriever(props, true).getOptBoolean(prefix + "enable", false);
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {
		Loggers.MAIN.info("[" + logPrefix + "0000] " + grantShortName + " grant handler: Enabled: {}", enable);
	}
}
