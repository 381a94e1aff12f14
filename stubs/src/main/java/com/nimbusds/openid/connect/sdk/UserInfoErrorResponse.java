// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.token.TokenSchemeError;

/** UserInfo error response (OIDC Core 5.3.3, RFC 6750 3, RFC 9449 7.1). */
public class UserInfoErrorResponse extends UserInfoResponse {

	private final ErrorObject error;

	public UserInfoErrorResponse(final ErrorObject error) {
		this.error = error;
	}

	public ErrorObject getErrorObject() {
		return error;
	}

	@Override
	public boolean indicatesSuccess() {
		return false;
	}

	/**
	 * Token scheme errors go into the WWW-Authenticate header with the
	 * scheme's status (401 by default); other errors into a JSON body.
	 */
	@Override
	public HTTPResponse toHTTPResponse() {
		if (error instanceof TokenSchemeError) {
			int status = error.getHTTPStatusCode() > 0 ? error.getHTTPStatusCode() : HTTPResponse.SC_UNAUTHORIZED;
			HTTPResponse r = new HTTPResponse(status);
			r.setWWWAuthenticate(((TokenSchemeError) error).toWWWAuthenticateHeader());
			return r;
		}
		int status = error != null && error.getHTTPStatusCode() > 0 ? error.getHTTPStatusCode() : HTTPResponse.SC_BAD_REQUEST;
		HTTPResponse r = new HTTPResponse(status);
		if (error != null) {
			r.setHeader("Content-Type", "application/json; charset=UTF-8");
			r.setContent(error.toJSONObject().toJSONString());
		}
		r.setCacheControl("no-store");
		return r;
	}
}
