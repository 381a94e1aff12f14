// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/** Token error response (RFC 6749 section 5.2). */
public class TokenErrorResponse extends TokenResponse implements ErrorResponse {

	private final ErrorObject error;

	public TokenErrorResponse(final ErrorObject error) { this.error = error; }

	@Override
	public boolean indicatesSuccess() { return false; }

	@Override
	public ErrorObject getErrorObject() { return error; }

	public JSONObject toJSONObject() { return error != null ? error.toJSONObject() : new JSONObject(); }

	@Override
	public HTTPResponse toHTTPResponse() {
		HTTPResponse r = new HTTPResponse(error != null && error.getHTTPStatusCode() > 0 ? error.getHTTPStatusCode() : HTTPResponse.SC_BAD_REQUEST);
		if (error instanceof com.nimbusds.oauth2.sdk.token.TokenSchemeError)
			r.setWWWAuthenticate(((com.nimbusds.oauth2.sdk.token.TokenSchemeError) error).toWWWAuthenticateHeader());
		r.setHeader("Content-Type", HTTPResponse.JSON_CONTENT_TYPE);
		r.setCacheControl("no-store");
		r.setPragma("no-cache");
		r.setContent(toJSONObject().toJSONString());
		return r;
	}

	/**
	 * This stub accepts any status, 200 included, while the SDK's parse first rejects a 200 (OK)
	 * response with a ParseException.
	 */
	public static TokenErrorResponse parse(final HTTPResponse r) {
		return new TokenErrorResponse(ErrorObject.parse(r));
	}
}
