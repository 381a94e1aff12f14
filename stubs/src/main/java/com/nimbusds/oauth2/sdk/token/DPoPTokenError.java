// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import java.net.URI;
import java.util.*;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/** DPoP token error (RFC 9449 section 7.1), with the accepted proof algorithms in the "algs" challenge parameter. */
public class DPoPTokenError extends TokenSchemeError {

	public static final DPoPTokenError MISSING_TOKEN = new DPoPTokenError(null, null, HTTPResponse.SC_UNAUTHORIZED);
	public static final DPoPTokenError INVALID_REQUEST = new DPoPTokenError("invalid_request", "Invalid request", HTTPResponse.SC_BAD_REQUEST);
	public static final DPoPTokenError INVALID_TOKEN = new DPoPTokenError("invalid_token", "Invalid access token", HTTPResponse.SC_UNAUTHORIZED);
	public static final DPoPTokenError INSUFFICIENT_SCOPE = new DPoPTokenError("insufficient_scope", "Insufficient scope", HTTPResponse.SC_FORBIDDEN);
	public static final DPoPTokenError INVALID_DPOP_PROOF = new DPoPTokenError("invalid_dpop_proof", "Invalid DPoP proof", HTTPResponse.SC_UNAUTHORIZED);

	private final Set<JWSAlgorithm> jwsAlgs;

	public DPoPTokenError(final String code, final String description, final int httpStatusCode) { this(code, description, httpStatusCode, null, null, null, null); }

	public DPoPTokenError(final String code, final String description, final int httpStatusCode, final URI uri, final String realm,
			      final Scope scope, final Set<JWSAlgorithm> jwsAlgs) {
		super(AccessTokenType.DPOP, code, description, httpStatusCode, uri, realm, scope);
		this.jwsAlgs = jwsAlgs != null ? Collections.unmodifiableSet(new LinkedHashSet<>(jwsAlgs)) : null;
	}

	public DPoPTokenError setJWSAlgorithms(final Set<JWSAlgorithm> algs) {
		return new DPoPTokenError(getCode(), getDescription(), getHTTPStatusCode(), getURI(), getRealm(), getScope(), algs);
	}

	@Override
	protected String extraChallengeParams() {
		if (jwsAlgs == null || jwsAlgs.isEmpty()) return null;
		StringJoiner j = new StringJoiner(" ", "algs=\"", "\"");
		for (JWSAlgorithm a : jwsAlgs) j.add(a.getName());
		return j.toString();
	}

	@Override
	public DPoPTokenError setDescription(final String d) { return new DPoPTokenError(getCode(), d, getHTTPStatusCode(), getURI(), getRealm(), getScope(), jwsAlgs); }

	@Override
	public DPoPTokenError appendDescription(final String text) { return setDescription(getDescription() != null ? getDescription() + text : text); }

	@Override
	public DPoPTokenError setHTTPStatusCode(final int s) { return new DPoPTokenError(getCode(), getDescription(), s, getURI(), getRealm(), getScope(), jwsAlgs); }

	@Override
	public DPoPTokenError setURI(final URI uri) { return new DPoPTokenError(getCode(), getDescription(), getHTTPStatusCode(), uri, getRealm(), getScope(), jwsAlgs); }

	@Override
	public DPoPTokenError setRealm(final String realm) { return new DPoPTokenError(getCode(), getDescription(), getHTTPStatusCode(), getURI(), realm, getScope(), jwsAlgs); }

	@Override
	public DPoPTokenError setScope(final Scope scope) { return new DPoPTokenError(getCode(), getDescription(), getHTTPStatusCode(), getURI(), getRealm(), scope, jwsAlgs); }
}
