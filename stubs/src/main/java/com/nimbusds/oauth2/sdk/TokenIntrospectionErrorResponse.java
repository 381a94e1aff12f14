// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.token.TokenSchemeError;

/** Token introspection error response. */
public class TokenIntrospectionErrorResponse extends TokenIntrospectionResponse implements ErrorResponse {

	private final ErrorObject error;

	public TokenIntrospectionErrorResponse(final ErrorObject error) { this.error = error; }

	@Override
	public ErrorObject getErrorObject() { return error; }

	@Override
	public boolean indicatesSuccess() { return false; }

	@Override
	public HTTPResponse toHTTPResponse() {
		if (error instanceof TokenSchemeError) return error.toHTTPResponse();
		int status = error != null && error.getHTTPStatusCode() > 0 ? error.getHTTPStatusCode() : HTTPResponse.SC_BAD_REQUEST;
		HTTPResponse r = new HTTPResponse(status);
		if (error != null && error.getCode() != null) {
			r.setHeader("Content-Type", HTTPResponse.JSON_CONTENT_TYPE);
			r.setContent(error.toJSONObject().toJSONString());
		}
		r.setCacheControl("no-store");
		return r;
	}
}
