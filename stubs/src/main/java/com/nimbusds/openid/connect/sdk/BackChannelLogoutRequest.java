// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import java.net.URI;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.util.URLUtils;

/** Back-channel logout request, POSTs the logout token to the RP (OIDC Back-Channel Logout 2.5). */
public class BackChannelLogoutRequest {

	private final URI endpoint;

	private final JWT logoutToken;

	public BackChannelLogoutRequest(final URI endpoint, final JWT logoutToken) {
		if (endpoint == null || logoutToken == null) {
			throw new IllegalArgumentException("The endpoint and the logout token must not be null");
		}
		this.endpoint = endpoint;
		this.logoutToken = logoutToken;
	}

	public URI getEndpointURI() {
		return endpoint;
	}

	public HTTPRequest toHTTPRequest() {
		HTTPRequest r = new HTTPRequest(HTTPRequest.Method.POST, endpoint);
		r.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		r.setBody(URLUtils.serializeParameters(java.util.Map.of("logout_token", java.util.List.of(logoutToken.serialize()))));
		return r;
	}
}
