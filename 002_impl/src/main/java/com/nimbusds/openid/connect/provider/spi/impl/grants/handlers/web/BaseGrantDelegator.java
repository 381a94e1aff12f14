package com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.web;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.spi.impl.common.Loggers;
import com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.BaseGrantHandler;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

/**
 * Base grant handler that remotely delegates its operations to a web API. 
 */
@ThreadSafe
public abstract class BaseGrantDelegator extends BaseGrantHandler {
	
	
	/**
	 * Creates a new base grant delegating handler.
	 *
	 * @param configFilePath The configuration file path.
	 */
	public BaseGrantDelegator(final String configFilePath) {
		super(configFilePath);
	}
	
	
	@Override
	public BaseWebConfiguration getConfiguration() {
		return (BaseWebConfiguration)config;
	}
	
	
	/**
	 * Sends the specified handler request.
	 *
	 * @param handlerRequest The handler request.
	 *
	 * @return The resulting JSON object.
	 *
	 * @throws GeneralException On a server (grant handler) error.
	 */
	protected JSONObject send(final WebHandlerRequest handlerRequest)
		throws GeneralException {
		
		ensureEnabled();
		
		// Timeouts come from the configuration, where zero means no timeout, so a stalled endpoint
		// can block the calling thread.
		HTTPRequest httpRequest = handlerRequest.toHTTPRequest(getConfiguration().connectTimeout, getConfiguration().readTimeout);
		
		Loggers.TOKEN.debug("[{}0007] {} grant handler: New HTTP POST to {}", config.logPrefix, config.grantShortName, httpRequest.getURL());
		
		HTTPResponse httpResponse;
		
		try {
			// An I/O failure is logged with its cause but the client only ever sees a generic
			// server_error.
			httpResponse = httpRequest.send();
			
		} catch (IOException e) {
			Loggers.TOKEN.error("[{}0008] {} grant handler: HTTP exception: {}", config.logPrefix, config.grantShortName, e.getMessage(), e);
			throw new GeneralException(OAuth2Error.SERVER_ERROR);
		}
		
		// Any non-2xx status is turned into a GeneralException carrying the mapped error code.
		if (! httpResponse.indicatesSuccess()) {
			
			// Parse error object
			ErrorObject errorObject = processNon200Response(httpResponse);
			throw new GeneralException(errorObject.getCode(), errorObject);
		}
		
		Loggers.TOKEN.debug("[{}0009] {} grant handler: Received authorization response: {}", config.logPrefix, config.grantShortName, httpResponse.getBody());
		
		try {
			// A success status with a body that is not a JSON object is still treated as a server
			// error.
			return httpResponse.getBodyAsJSONObject();
			
		} catch (Exception e) {
			Loggers.TOKEN.error("[{}0010] {} grant handler: Invalid authorization response: {}", config.logPrefix, config.grantShortName, e.getMessage(), e);
			throw new GeneralException(OAuth2Error.SERVER_ERROR);
		}
	}
	
	
	/**
	 * Processes a non-200 HTTP response.
	 *
	 * @param httpResponse The HTTP response. Must not be {@code null}.
	 *
	 * @return The error object.
	 */
	public ErrorObject processNon200Response(final HTTPResponse httpResponse) {
		
		// Only 400 is taken as a deliberate denial; every other status, including 401 and 5xx,
		// becomes server_error.
		if (httpResponse.getStatusCode() != HTTPResponse.SC_BAD_REQUEST) {
			Loggers.TOKEN.error("[{}0011] {} handler: Unexpected HTTP response: {}", config.logPrefix, config.grantShortName, httpResponse.getStatusCode());
			return OAuth2Error.SERVER_ERROR;
		}
		
		ErrorObject errorObject = ErrorObject.parse(httpResponse);
		
		// A 400 without an error code cannot be relayed to the client, so it is downgraded to
		// server_error.
		if (errorObject.getCode() == null) {
			Loggers.TOKEN.error("[{}0012] {} grant handler: Missing OAuth 2.0 error code: {}", config.logPrefix, config.grantShortName, errorObject.getCode());
			return OAuth2Error.SERVER_ERROR;
		}
		
		Loggers.TOKEN.info("[{}0013] {} grant handler: Token request denied: {}", config.logPrefix, config.grantShortName, errorObject.getCode());
		return errorObject;
	}
	
	
	/**
	 * Returns parameters limited to those allowed by the current
	 * configuration.
	 *
	 * <p>{@link TokenRequestParameters#getCustomParameters()} is limited
	 * to those from the property {@code customParams}.
	 *
	 * <p>All other token request parameters from {@code params} are
	 * retained.
	 *
	 * @param params The token request parameters. Must not be
	 *               {@code null}.
	 *
	 * @return The kept parameters. If the configured custom parameters
	 *         are empty the custom parameters are stripped entirely.
	 */
	public TokenRequestParameters keepAllowedCustomParams(final TokenRequestParameters params) {
		
		// The returned view reads the configuration on each call rather than taking a snapshot.
		return new TokenRequestParameters() {
			
			@Override
			public Scope getScope() {
				return params.getScope();
			}
			
			
			@Override
			public List<URI> getResources() {
				return params.getResources();
			}
			
			
			@Override
			public Map<String, List<String>> getCustomParameters() {
				
				// Drop custom parameters if none defined in remote handler configuration
				if (getConfiguration().customParams.isEmpty() || params.getCustomParameters() == null) {
					return Collections.emptyMap();
				}
				
				Map<String, List<String>> filtered = new HashMap<>();
				
				for (Map.Entry<String,List<String>> en: params.getCustomParameters().entrySet()) {
					if (! getConfiguration().customParams.contains(en.getKey())) {
						// Skip parameter if not in allow-list
						continue;
					}
					filtered.put(en.getKey(), en.getValue());
				}
				
				// Only allow-listed names survive, for example with customParams {max_age},
				// {max_age, foo} gives {max_age}.
				return Collections.unmodifiableMap(filtered);
			}
		};
	}
}
