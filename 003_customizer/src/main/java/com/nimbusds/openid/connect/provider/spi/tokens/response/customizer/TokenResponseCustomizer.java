package com.nimbusds.openid.connect.provider.spi.tokens.response.customizer;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.spi.tokens.response.CustomTokenResponseComposer;
import com.nimbusds.openid.connect.provider.spi.tokens.response.TokenResponseContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Collections;
import java.util.List;

import net.minidev.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token response customizer. Adds selected authorisation data parameters
 * to token success responses.
 */
public class TokenResponseCustomizer implements CustomTokenResponseComposer, LoggableConfiguration {


	/**
	 * The main server log.
	 */
	protected static final Logger mainLog = LogManager.getLogger("MAIN");


	/**
	 * The token endpoint log.
	 */
	protected static final Logger tokenEndpointLog = LogManager.getLogger("TOKEN");


	/**
	 * Enables the token customizer.
	 */
	public final boolean enable;


	/**
	 * Names of optional parameters added to the authorisation data, and that
	 * should also be added to token response as custom (not standard)
	 * parameters.
	 */
	public final List<String> paramNames;


	/**
	 * Creates new token response customizer, using the configuration
	 * properties specified in {@link System#getProperties}.
	 */
	public TokenResponseCustomizer() {

		PropertyRetriever pr = new PropertyRetriever(System.getProperties());
		try {
			enable = pr.getOptBoolean("op.token.response.customizer.enable", false);

			if (! enable) {
				// When disabled, the parameter list property is not read and the list stays empty.
				paramNames = Collections.emptyList();
			} else {
				paramNames = pr.getOptStringList("op.token.response.customizer.includeAuthzDataParams", Collections.emptyList());
			}

		} catch (PropertyParseException e) {

			// A malformed property fails construction with a ConfigurationException.
			throw new ConfigurationException(e.getMessage());
		}

		log();
	}


	@Override
	public void log() {

		mainLog.info("[TRC0000] Token response customizer enabled: {}", enable);

		if (! enable) {
			return;
		}

		mainLog.info("[TRC0001] Token response customizer: Included authorization data parameters: {}", paramNames);
	}


	protected JSONObject collectCustomParams(final @Nullable JSONObject authzData) {

		JSONObject out = new JSONObject();

		// Null or empty authorisation data yields an empty object, never null.
		if (MapUtils.isEmpty(authzData)) {
			return out;
		}

		for (String name: paramNames) {
			// Names that are absent or map to null are skipped, so the output holds only present,
			// non-null values.
			if (authzData.get(name) != null) {
				out.put(name,authzData.get(name));
			}
		}

		return out;
	}


	@Override
	public TokenResponse compose(final TokenResponse originalResponse, final TokenResponseContext ctx) {

		if (! enable) {
			// No custom params logic
			return originalResponse;
		}

		// Only success responses reach the conversion below.
		if (originalResponse instanceof TokenErrorResponse) {
			// No custom params addition for error responses
			return originalResponse;
		}

		// Token success response, add the params
		AccessTokenResponse successResponse = originalResponse.toSuccessResponse();

		final JSONObject authzData = ctx.getAuthorizationData();
		// Without authorisation data the original response is returned as is, without re-parsing.
		if (MapUtils.isEmpty(authzData)) {
			// No authorisation data, skip
			return originalResponse;
		}

		try {
			JSONObject tokensObject = successResponse.toJSONObject();

			final JSONObject customParams = collectCustomParams(authzData);

			tokenEndpointLog.debug("[TRC0002] Token response customizer: Included params: {}", customParams.keySet());

			// putAll replaces any key already in the token JSON, so a configured name equal to a
			// standard token parameter overrides that parameter's value before the object is
			// parsed again.
			tokensObject.putAll(customParams);

			// Return the customised access token response
			return AccessTokenResponse.parse(tokensObject);

		} catch (ParseException e) {

			// A ParseException from re-parsing the merged object is rethrown unchecked, so compose
			// never returns a partial response.
			throw new RuntimeException("Internal error: " + e.getMessage(), e);
		}
	}
}
