// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.rp;

import java.net.URI;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ProtectedResourceRequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

/** OpenID Connect client registration request: POST of the JSON client metadata, with an optional initial access token (OIDC Registration 3.1). */
public class OIDCClientRegistrationRequest extends ProtectedResourceRequest {

	private final OIDCClientMetadata metadata;

	public OIDCClientRegistrationRequest(final URI endpoint, final OIDCClientMetadata metadata, final BearerAccessToken accessToken) {
		super(endpoint, accessToken);
		this.metadata = metadata;
	}

	public OIDCClientMetadata getOIDCClientMetadata() {
		return metadata;
	}

	/** Parses the JSON object body of a client registration or update request. */
	static JSONObject parseJSONBody(final HTTPRequest httpRequest) throws ParseException {
		if (!httpRequest.hasContentType("application/json")) {
			throw new ParseException("The HTTP Content-Type header must be application/json",
				OAuth2Error.INVALID_REQUEST.setDescription("The HTTP Content-Type header must be application/json"));
		}
		try {
			return httpRequest.getBodyAsJSONObject();
		} catch (ParseException e) {
			throw new ParseException("Invalid JSON object body: " + e.getMessage(), OAuth2Error.INVALID_REQUEST.setDescription("Invalid JSON object body"), e);
		}
	}

	public static OIDCClientRegistrationRequest parse(final HTTPRequest httpRequest) throws ParseException {
		httpRequest.ensureMethod(HTTPRequest.Method.POST);
		JSONObject json = parseJSONBody(httpRequest);
		String authz = httpRequest.getAuthorization();
		return new OIDCClientRegistrationRequest(httpRequest.getURI(), OIDCClientMetadata.parse(json), authz != null ? BearerAccessToken.parse(authz) : null);
	}
}
