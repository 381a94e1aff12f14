package com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.web;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.provider.spi.impl.common.Loggers;
import com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.BaseGrantHandlerConfiguration;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;

/**
 * Base remote JSON Web API grant handler configuration.
 *
 * <pre>
 * op.grantHandler.myWebApi.enable = &lt;boolean&gt;
 *
 * # Endpoint URL
 * op.grantHandler.myWebApi.url = &lt;URL string&gt;
 *
 * # Bearer access token to authorise calls to the web API
 * op.grantHandler.myWebApi.apiAccessToken = &lt;string&gt;
 *
 * # Other OAuth 2.0 and OpenID Connect token request parameters that
 * # get forwarded to the remote endpoint as they are
 * op.grantHandler.myWebApi.customParams = &lt;list&gt;
 *
 * # Optional sub-set of OIDC client metadata parameters, defaults to
 * # "scope application_type sector_identifier_uri subject_type
 * # default_max_age require_auth_time default_acr_values data"
 * op.grantHandler.myWebApi.clientMetadata = &lt;list&gt;
 *
 * # Optional HTTP timeouts (connect and read), in milliseconds,
 * # zero implies no timeout
 * op.grantHandler.myWebApi.connectTimeout = &lt;positive integer&gt;
 * op.grantHandler.myWebApi.readTimeout = &lt;positive integer&gt;
 * </pre>
 */
public abstract class BaseWebConfiguration extends BaseGrantHandlerConfiguration {


	/**
	 * The URL. Required;
	 */
	public final URL url;


	/**
	 * The access token to authorise the API calls. Required.
	 */
	public final BearerAccessToken apiAccessToken;


	/**
	 * The custom OAuth 2.0 and OpenID Connect token request
	 * parameters, forwarded to the remote endpoint. Optional,
	 * defaults to none.
	 */
	public final Set<String> customParams;


	/**
	 * Default client metadata parameter names.
	 */
	public static final Set<String> DEFAULT_CLIENT_METADATA = Set.of(
		"scope",
		"application_type",
		"sector_identifier_uri",
		"subject_type",
		"default_max_age",
		"require_auth_time",
		"default_acr_values",
		"data"
	);


	/**
	 * Optional OIDC client metadata parameter names included in the
	 * API call. Defaults to {@link #DEFAULT_CLIENT_METADATA}. 
	 */
	public final Set<String> clientMetadata;


	/**
	 * The HTTP connect timeout, in milliseconds, zero implies no
	 * timeout. Optional, defaults to zero.
	 */
	public final int connectTimeout;


	/**
	 * The HTTP read timeout, in milliseconds, zero implies no
	 * timeout. Optional, defaults to zero.
	 */
	public final int readTimeout;


	/**
	 * Creates a new JSON Web API grant handler configuration from the
	 * specified properties.
	 *
	 * @param prefix         The configuration property name prefix for
	 *                       the remote JSON Web API.
	 * @param props          The configuration properties. Must not be
	 *                       {@code null}.
	 * @param grantShortName A short, human-friendly name of the grant
	 *                       handler, for logging.
	 * @param logPrefix      The structured data event log prefix.
	 *
	 * @throws ConfigurationException On a configuration exception.
	 */
	protected BaseWebConfiguration(final String prefix, final Properties props, final String grantShortName, final String logPrefix)
		throws ConfigurationException {

		super(prefix, props, grantShortName, logPrefix);

		PropertyRetriever pr = new PropertyRetriever(props, true);

		try {
			// When disabled, the endpoint properties are not required, so a disabled handler may
			// leave them out.
			if (! enable) {
				url = null;
				apiAccessToken = null;
				customParams = Collections.emptySet();
				clientMetadata = Collections.emptySet();
				connectTimeout = 0;
				readTimeout = 0;
				return;
			}

			// Required while enabled; a missing or malformed URL raises a PropertyParseException.
			url = pr.getURL(prefix + "url");
			apiAccessToken = new BearerAccessToken(pr.getString(prefix + "apiAccessToken"));
			// Set.copyOf drops duplicate names and gives an immutable set.
			customParams = Set.copyOf(pr.getOptStringList(prefix + "customParams", Collections.emptyList()));
			// The default list is a copy of DEFAULT_CLIENT_METADATA, so an absent property gives
			// those eight names.
			clientMetadata = Set.copyOf(pr.getOptStringList(prefix + "clientMetadata",  new LinkedList<>(DEFAULT_CLIENT_METADATA)));
			connectTimeout = pr.getOptInt(prefix + "connectTimeout", 0);
			readTimeout = pr.getOptInt(prefix + "readTimeout", 0);

		} catch (PropertyParseException e) {
			// The property key is appended so the failing setting can be found in the startup
			// error.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		super.log();

		// Endpoint details are logged only when enabled, since otherwise they are null or empty.
		if (! enable) {
			return;
		}

		Loggers.MAIN.info("[" + logPrefix + "0001] " + grantShortName + " grant handler: Endpoint URL: {}", url);
		Loggers.MAIN.info("[" + logPrefix + "0002] " + grantShortName + " grant handler: Accepted custom token request parameters: {}", customParams);
		Loggers.MAIN.info("[" + logPrefix + "0005] " + grantShortName + " grant handler: Included client metadata parameters: {}", clientMetadata);
		Loggers.MAIN.info("[" + logPrefix + "0003] " + grantShortName + " grant handler: HTTP connect timeout: {} ms", connectTimeout);
		Loggers.MAIN.info("[" + logPrefix + "0004] " + grantShortName + " grant handler: HTTP read timeout: {} ms", readTimeout);
	}
}
