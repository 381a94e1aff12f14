// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import java.net.URI;
import java.util.Objects;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/** Error of an access token scheme, with its WWW-Authenticate challenge (RFC 6750 section 3). */
public abstract class TokenSchemeError extends ErrorObject {

	private final AccessTokenType scheme;
	private final String realm;
	private final Scope scope;

	protected TokenSchemeError(final AccessTokenType scheme, final String code, final String description, final int httpStatusCode,
				   final URI uri, final String realm, final Scope scope) {
		super(code, description, httpStatusCode, uri);
		this.scheme = Objects.requireNonNull(scheme);
		this.realm = realm;
		this.scope = scope;
	}

	public AccessTokenType getScheme() { return scheme; }

	public String getRealm() { return realm; }

	public Scope getScope() { return scope; }

	@Override
	public abstract TokenSchemeError setDescription(String description);

	@Override
	public abstract TokenSchemeError appendDescription(String text);

	@Override
	public abstract TokenSchemeError setHTTPStatusCode(int httpStatusCode);

	@Override
	public abstract TokenSchemeError setURI(URI uri);

	public abstract TokenSchemeError setRealm(String realm);

	public abstract TokenSchemeError setScope(Scope scope);

	/** Extra auth-params of the scheme, appended to the challenge. */
	protected String extraChallengeParams() { return null; }

	private static String quote(final String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

	/** The WWW-Authenticate header value. */
	public String toWWWAuthenticateHeader() {
		StringBuilder sb = new StringBuilder(scheme.getValue());
		String sep = " ";
		if (realm != null) { sb.append(sep).append("realm=").append(quote(realm)); sep = ", "; }
		if (scope != null && !scope.isEmpty()) { sb.append(sep).append("scope=").append(quote(scope.toString())); sep = ", "; }
		String extra = extraChallengeParams();
		if (extra != null) { sb.append(sep).append(extra); sep = ", "; }
		if (getCode() != null) {
			sb.append(sep).append("error=").append(quote(getCode()));
			if (getDescription() != null && isLegal(getDescription())) sb.append(", error_description=").append(quote(getDescription()));
			if (getURI() != null) sb.append(", error_uri=").append(quote(getURI().toString()));
		}
		return sb.toString();
	}

	/** The error response: status, WWW-Authenticate header and, with an error code, the JSON error object. */
	@Override
	public HTTPResponse toHTTPResponse() {
		HTTPResponse r = new HTTPResponse(getHTTPStatusCode() > 0 ? getHTTPStatusCode() : HTTPResponse.SC_UNAUTHORIZED);
		r.setWWWAuthenticate(toWWWAuthenticateHeader());
		if (getCode() != null) {
			r.setHeader("Content-Type", HTTPResponse.JSON_CONTENT_TYPE);
			r.setContent(toJSONObject().toJSONString());
		}
		r.setCacheControl("no-store");
		return r;
	}
}
