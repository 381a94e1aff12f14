// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;

/** Bearer access token (RFC 6750). */
public class BearerAccessToken extends AccessToken {

	private static final long serialVersionUID = 1L;

	public BearerAccessToken() { this(DEFAULT_BYTE_LENGTH); }

	public BearerAccessToken(final int byteLength) { this(byteLength, 0L, null); }

	public BearerAccessToken(final int byteLength, final long lifetime, final Scope scope) { super(AccessTokenType.BEARER, byteLength, lifetime, scope); }

	public BearerAccessToken(final String value) { this(value, 0L, null); }

	public BearerAccessToken(final String value, final long lifetime, final Scope scope) { super(AccessTokenType.BEARER, value, lifetime, scope); }

	public BearerAccessToken(final String value, final long lifetime, final Scope scope, final TokenTypeURI issuedTokenType) {
		super(AccessTokenType.BEARER, value, lifetime, scope, issuedTokenType);
	}

	public String toAuthorizationHeader() { return "Bearer " + getValue(); }

	/** Parses from an Authorization header value. */
	public static BearerAccessToken parse(final String header) throws ParseException {
		return new BearerAccessToken(parseValue(header, AccessTokenType.BEARER, BearerTokenError.MISSING_TOKEN, BearerTokenError.INVALID_REQUEST));
	}

	/** Parses from the Authorization header, else the access_token form / query parameter (RFC 6750 section 2). */
	public static BearerAccessToken parse(final HTTPRequest request) throws ParseException {
		String header = request.getAuthorization();
		if (header != null) return parse(header);
		if (request.getMethod() == HTTPRequest.Method.GET || request.hasContentType("application/x-www-form-urlencoded")) {
			Map<String, List<String>> params = request.getQueryParameters();
			String value = MultivaluedMapUtils.getFirstValue(params, "access_token");
			if (value != null && !value.isBlank()) return new BearerAccessToken(value);
		}
		throw new ParseException("Missing access token", BearerTokenError.MISSING_TOKEN);
	}

	public static BearerAccessToken parse(final JSONObject o) throws ParseException {
		if (!AccessTokenType.BEARER.getValue().equalsIgnoreCase(JSONObjectUtils.getString(o, "token_type"))) throw new ParseException("Token type must be Bearer");
		return new BearerAccessToken(JSONObjectUtils.getNonBlankString(o, "access_token"), parseLifetime(o),
			Scope.parse(JSONObjectUtils.getString(o, "scope", null)), parseIssuedTokenType(o));
	}
}
