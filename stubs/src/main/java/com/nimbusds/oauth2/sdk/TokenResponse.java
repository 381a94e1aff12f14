// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/** Base of token responses. */
public abstract class TokenResponse implements Response {

	public AccessTokenResponse toSuccessResponse() { return (AccessTokenResponse) this; }

	public TokenErrorResponse toErrorResponse() { return (TokenErrorResponse) this; }

	/** Parses a token response: a success for 200, else an error. */
	public static TokenResponse parse(final HTTPResponse r) throws ParseException {
		return r.getStatusCode() == HTTPResponse.SC_OK ? AccessTokenResponse.parse(r) : TokenErrorResponse.parse(r);
	}
}
