// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import java.net.URI;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/** Bearer token error (RFC 6750 section 3.1). */
public class BearerTokenError extends TokenSchemeError {

	public static final BearerTokenError MISSING_TOKEN = new BearerTokenError(null, null, HTTPResponse.SC_UNAUTHORIZED);
	public static final BearerTokenError INVALID_REQUEST = new BearerTokenError("invalid_request", "Invalid request", HTTPResponse.SC_BAD_REQUEST);
	public static final BearerTokenError INVALID_TOKEN = new BearerTokenError("invalid_token", "Invalid access token", HTTPResponse.SC_UNAUTHORIZED);
	public static final BearerTokenError INSUFFICIENT_SCOPE = new BearerTokenError("insufficient_scope", "Insufficient scope", HTTPResponse.SC_FORBIDDEN);

	public BearerTokenError(final String code, final String description, final int httpStatusCode) { this(code, description, httpStatusCode, null, null, null); }

	public BearerTokenError(final String code, final String description, final int httpStatusCode, final URI uri, final String realm, final Scope scope) {
		super(AccessTokenType.BEARER, code, description, httpStatusCode, uri, realm, scope);
	}

	@Override
	public BearerTokenError setDescription(final String d) { return new BearerTokenError(getCode(), d, getHTTPStatusCode(), getURI(), getRealm(), getScope()); }

	@Override
	public BearerTokenError appendDescription(final String text) { return setDescription(getDescription() != null ? getDescription() + text : text); }

	@Override
	public BearerTokenError setHTTPStatusCode(final int s) { return new BearerTokenError(getCode(), getDescription(), s, getURI(), getRealm(), getScope()); }

	@Override
	public BearerTokenError setURI(final URI uri) { return new BearerTokenError(getCode(), getDescription(), getHTTPStatusCode(), uri, getRealm(), getScope()); }

	@Override
	public BearerTokenError setRealm(final String realm) { return new BearerTokenError(getCode(), getDescription(), getHTTPStatusCode(), getURI(), realm, getScope()); }

	@Override
	public BearerTokenError setScope(final Scope scope) { return new BearerTokenError(getCode(), getDescription(), getHTTPStatusCode(), getURI(), getRealm(), scope); }
}
