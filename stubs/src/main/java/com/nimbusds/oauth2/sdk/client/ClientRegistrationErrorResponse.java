// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.client;

import java.util.Objects;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ErrorResponse;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.token.TokenSchemeError;

/** Client registration error response (RFC 7591 section 3.2.2); bearer token errors get their challenge. */
public class ClientRegistrationErrorResponse extends ClientRegistrationResponse implements ErrorResponse {

	private final ErrorObject error;

	public ClientRegistrationErrorResponse(final ErrorObject error) { this.error = Objects.requireNonNull(error); }

	@Override
	public ErrorObject getErrorObject() { return error; }

	@Override
	public boolean indicatesSuccess() { return false; }

	@Override
	public HTTPResponse toHTTPResponse() {
		if (error instanceof TokenSchemeError) return error.toHTTPResponse();
		HTTPResponse r = new HTTPResponse(error.getHTTPStatusCode() > 0 ? error.getHTTPStatusCode() : HTTPResponse.SC_BAD_REQUEST);
		if (error.getCode() != null) {
			r.setHeader("Content-Type", HTTPResponse.JSON_CONTENT_TYPE);
			r.setContent(error.toJSONObject().toJSONString());
		}
		r.setCacheControl("no-store");
		r.setPragma("no-cache");
		return r;
	}
}
