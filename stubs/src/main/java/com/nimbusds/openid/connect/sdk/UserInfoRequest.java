// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import java.net.URI;
import java.util.List;
import java.util.Map;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.util.URLUtils;

/** UserInfo request (OIDC Core 5.3.1), the access token passed per RFC 6750 or RFC 9449 (DPoP). */
public class UserInfoRequest {

	private final URI endpoint;

	private final AccessToken accessToken;

	public UserInfoRequest(final URI endpoint, final AccessToken accessToken) {
		this.endpoint = endpoint;
		this.accessToken = accessToken;
	}

	public URI getEndpointURI() {
		return endpoint;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * Parses a UserInfo request: the token from the Authorization header
	 * (Bearer or DPoP scheme), else the access_token form or query
	 * parameter (Bearer only).
	 */
	public static UserInfoRequest parse(final HTTPRequest httpRequest) throws ParseException {
		HTTPRequest.Method method = httpRequest.getMethod();
		if (!HTTPRequest.Method.GET.equals(method) && !HTTPRequest.Method.POST.equals(method)) {
			throw new ParseException("HTTP method not allowed: " + method);
		}
		String authz = httpRequest.getHeaderValue("Authorization");
		if (authz != null && !authz.isBlank()) {
			int sp = authz.trim().indexOf(' ');
			String scheme = sp > 0 ? authz.trim().substring(0, sp) : authz.trim();
			String value = sp > 0 ? authz.trim().substring(sp + 1).trim() : "";
			if (value.isEmpty()) {
				throw new ParseException("Invalid Authorization header", BearerTokenError.INVALID_REQUEST);
			}
			if ("Bearer".equalsIgnoreCase(scheme)) {
				return new UserInfoRequest(httpRequest.getURI(), new BearerAccessToken(value));
			} else if ("DPoP".equalsIgnoreCase(scheme)) {
				return new UserInfoRequest(httpRequest.getURI(), new DPoPAccessToken(value));
			}
			throw new ParseException("Unsupported Authorization scheme: " + scheme, BearerTokenError.INVALID_REQUEST);
		}
		Map<String, List<String>> params = HTTPRequest.Method.POST.equals(method) ?
			URLUtils.parseParameters(httpRequest.getBody()) : httpRequest.getQueryParameters();
		List<String> values = params != null ? params.get("access_token") : null;
		if (values == null || values.isEmpty() || values.get(0) == null || values.get(0).isBlank()) {
			throw new ParseException("Missing access token", BearerTokenError.MISSING_TOKEN);
		}
		return new UserInfoRequest(httpRequest.getURI(), new BearerAccessToken(values.get(0)));
	}
}
