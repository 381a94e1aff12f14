package com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.local.jwt.selfissued;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.local.BaseLocalConfiguration;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Handler configuration.
 */
@Immutable
final class Configuration extends BaseLocalConfiguration {


	/**
	 * The configuration property name prefix.
	 */
	public static final String PREFIX = "op.grantHandler.selfIssuedJWTBearer.";


	/**
	 * The grant type short name.
	 */
	public static final String GRANT_SHORT_NAME = "JWT bearer";


	/**
	 * The structured data event log prefix.
	 */
	public static final String LOG_PREFIX = "SJH";


	/**
	 * Creates a new configuration.
	 *
	 * @param props The configuration properties. Must not be
	 *              {@code null}.
	 *
	 * @throws ConfigurationException On a configuration exception.
	 */
	Configuration(final Properties props)
		throws ConfigurationException {
		
		// All parsing and validation is done by the base class under the given prefix; the grant
		// name and log prefix only label log output.
		super(PREFIX, props, GRANT_SHORT_NAME, LOG_PREFIX);
	}
}
