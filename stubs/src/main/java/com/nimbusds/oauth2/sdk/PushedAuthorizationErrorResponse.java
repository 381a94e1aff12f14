// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.util.Objects;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/** Pushed authorisation error response (RFC 9126 section 2.3). */
public class PushedAuthorizationErrorResponse extends PushedAuthorizationResponse implements ErrorResponse {

	private final ErrorObject error;

	public PushedAuthorizationErrorResponse(final ErrorObject error) { this.error = Objects.requireNonNull(error); }

	@Override
	public ErrorObject getErrorObject() { return error; }

	@Override
	public boolean indicatesSuccess() { return false; }

	@Override
	public HTTPResponse toHTTPResponse() {
		HTTPResponse r = new HTTPResponse(error.getHTTPStatusCode() > 0 ? error.getHTTPStatusCode() : HTTPResponse.SC_BAD_REQUEST);
		r.setHeader("Content-Type", HTTPResponse.JSON_CONTENT_TYPE);
		r.setCacheControl("no-store");
		r.setContent(error.toJSONObject().toJSONString());
		return r;
	}
}
