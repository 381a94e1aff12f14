package com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.local;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.openid.connect.provider.spi.impl.common.AccessTokenConfig;
import com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.BaseGrantHandlerConfiguration;
import com.thetransactioncompany.util.PropertyParseException;

import java.util.Properties;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base configuration of a grant handler that issues the tokens locally,
 * without calling out.
 *
 * <pre>
 * [prefix]enable = &lt;boolean&gt;
 * [prefix]accessToken.* (see {@link AccessTokenConfig})
 * </pre>
 */
public abstract class BaseLocalConfiguration extends BaseGrantHandlerConfiguration {


	/**
	 * The access token configuration, {@code null} if the handler is
	 * disabled.
	 */
	public final @Nullable AccessTokenConfig accessToken;


	/**
	 * Creates a new local grant handler configuration from the
	 * specified properties.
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
	protected BaseLocalConfiguration(final String prefix,
					 final Properties props,
					 final String grantShortName,
					 final String logPrefix)
		throws ConfigurationException {

		super(prefix, props, grantShortName, logPrefix);

		if (! enable) {
			accessToken = null;
			return;
		}

		try {
			accessToken = new AccessTokenConfig(prefix, props);
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		super.log();

		if (accessToken != null) {
			accessToken.log(logPrefix);
		}
	}
}
