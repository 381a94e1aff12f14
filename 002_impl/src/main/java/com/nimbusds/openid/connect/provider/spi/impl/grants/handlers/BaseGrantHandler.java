package com.nimbusds.openid.connect.provider.spi.impl.grants.handlers;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.spi.impl.common.Loggers;

import java.io.InputStream;
import java.util.Properties;

/**
 * Base grant handler, configured from a properties file under the web
 * application resources, overridden by Java system properties. Without
 * settings the handler is disabled.
 */
public abstract class BaseGrantHandler implements GrantHandler {


	/**
	 * The configuration file path.
	 */
	private final String configFilePath;


	/**
	 * The configuration, set on {@link #init}.
	 */
	protected BaseGrantHandlerConfiguration config;


	/**
	 * Creates a new base grant handler.
	 *
	 * @param configFilePath The configuration file path under the web
	 *                       application resources, e.g.
	 *                       {@code /WEB-INF/handler.properties}.
	 */
	protected BaseGrantHandler(final String configFilePath) {
		this.configFilePath = configFilePath;
	}


	/**
	 * Loads the handler configuration from the specified properties.
	 *
	 * @param props The configuration properties. Must not be
	 *              {@code null}.
	 *
	 * @return The configuration.
	 *
	 * @throws ConfigurationException On a configuration exception.
	 */
	public abstract BaseGrantHandlerConfiguration loadConfiguration(final Properties props)
		throws ConfigurationException;


	/**
	 * Returns the handler configuration.
	 *
	 * @return The configuration, {@code null} if not initialised.
	 */
	public BaseGrantHandlerConfiguration getConfiguration() {
		return config;
	}


	@Override
	public void init(final InitContext initContext)
		throws Exception {

		Properties props = new Properties();

		try (InputStream inputStream = initContext.getResourceAsStream(configFilePath)) {
			if (inputStream != null) {
				props.load(inputStream);
			}
		}

		config = loadConfiguration(props);
		config.log();
	}


	@Override
	public boolean isEnabled() {
		return config != null && config.enable;
	}


	/**
	 * Ensures the handler is enabled.
	 *
	 * @throws GeneralException With an {@code unsupported_grant_type}
	 *                          error if the handler is disabled.
	 */
	protected void ensureEnabled()
		throws GeneralException {

		if (! isEnabled()) {
			throw new GeneralException(getGrantType() + " grant handler disabled", OAuth2Error.UNSUPPORTED_GRANT_TYPE);
		}
	}


	/**
	 * Logs the specified token request at DEBUG level.
	 *
	 * @param tokenRequestParams The token request parameters. Must not
	 *                           be {@code null}.
	 * @param clientID           The client ID, {@code null} if not
	 *                           identified.
	 */
	protected void logTokenRequest(final TokenRequestParameters tokenRequestParams, final ClientID clientID) {

		Loggers.TOKEN.debug("[{}0006] {} grant handler: Received token request: client_id={} scope={} resources={} custom_params={}",
			config.logPrefix,
			config.grantShortName,
			clientID,
			tokenRequestParams.getScope(),
			tokenRequestParams.getResources(),
			tokenRequestParams.getCustomParameters() != null ? tokenRequestParams.getCustomParameters().keySet() : null);
	}
}
