// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

/** Base of requests to a protected resource, authorised with an access token. */
public abstract class ProtectedResourceRequest extends AbstractRequest {

	private final AccessToken accessToken;

	protected ProtectedResourceRequest(final URI endpoint, final AccessToken accessToken) {
		super(endpoint);
		this.accessToken = accessToken;
	}

	/** The access token, null if none was presented. */
	public AccessToken getAccessToken() { return accessToken; }

	/** Parses the optional bearer token of the Authorization header; null if none. */
	protected static BearerAccessToken parseOptionalBearerToken(final HTTPRequest request) throws ParseException {
		String authz = request.getAuthorization();
		return authz != null ? BearerAccessToken.parse(authz) : null;
	}
}
