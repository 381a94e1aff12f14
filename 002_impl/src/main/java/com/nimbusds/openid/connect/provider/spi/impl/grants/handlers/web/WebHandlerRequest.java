package com.nimbusds.openid.connect.provider.spi.impl.grants.handlers.web;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;

import java.net.URL;
import java.util.Optional;

import net.minidev.json.JSONObject;

/**
 * Grant handler request.
 *
 * <p><strong>Example HTTP POST request</strong>
 *
 * <pre>
 * Authorization: Bearer SlAV32hkKG
 * Issuer: https://op.example
 *
 * {
 *   "scope" : [ "openid", "profile" ],
 *   "resources" : [ "https://rs.example.com/some-res" ],
 *   "max_age" : "3600",
 *   "acr_values" : [ "loa-1" ],
 *   "client" : {
 *     "client_id" : "13",
 *     "application_type" : "web",
 *     "data" : { }
 *   }
 * }
 * </pre>
 */
public interface WebHandlerRequest {
		
	
	/**
	 * Returns the OpenID provider issuer.
	 *
	 * @return The OpenID provider issuer.
	 */
	Issuer getIssuer();
	
	
	/**
	 * The request URL.
	 *
	 * @return The request URL.
	 */
	URL getURL();
	
	
	/**
	 * Returns the access token to authorise the request.
	 *
	 * @return The access token.
	 */
	BearerAccessToken getAccessToken();
	
	
	/**
	 * Returns the token request parameters.
	 *
	 * @return The token request parameters.
	 */
	TokenRequestParameters getTokenRequestParameters();
	
	
	/**
	 * Returns the OAuth 2.0 client ID.
	 *
	 * @return The OAuth 2.0 client ID.
	 */
	ClientID getClientID();
	
	
	/**
	 * Returns the client metadata.
	 *
	 * @return The client metadata.
	 */
	JSONObject getClientMetadata();
	
	
	/**
	 * Returns whether the OAuth 2.0 client is confidential.
	 *
	 * @return {@code true} if the client is confidential, absent if
	 *         not stated.
	 */
	Optional<Boolean> isConfidentialClient();
	
	
	/**
	 * Returns a JSON object representation of this request.
	 *
	 * @return The JSON object representation.
	 */
	JSONObject toJSONObject();
	
	
	/**
	 * Returns a HTTP request representation of this request.
	 *
	 * @param httpConnectTimeout The connect timeout, in milliseconds,
	 *                           zero implies no timeout.
	 * @param httpReadTimeout    The read timeout, in milliseconds, zero
	 *                           implies no timeout.
	 *
	 * @return The HTTP request with JSON object body.
	 */
	HTTPRequest toHTTPRequest(final int httpConnectTimeout, final int httpReadTimeout);
}
