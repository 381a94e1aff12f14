// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

/** DPoP-bound access token (RFC 9449). */
public class DPoPAccessToken extends AccessToken {

	private static final long serialVersionUID = 1L;

	public DPoPAccessToken(final String value) { this(value, 0L, null); }

	public DPoPAccessToken(final String value, final long lifetime, final Scope scope) { super(AccessTokenType.DPOP, value, lifetime, scope); }

	public String toAuthorizationHeader() { return "DPoP " + getValue(); }

	public static DPoPAccessToken parse(final String header) throws ParseException {
		return new DPoPAccessToken(parseValue(header, AccessTokenType.DPOP, DPoPTokenError.MISSING_TOKEN, DPoPTokenError.INVALID_REQUEST));
	}

	public static DPoPAccessToken parse(final HTTPRequest request) throws ParseException { return parse(request.getAuthorization()); }

	public static DPoPAccessToken parse(final JSONObject o) throws ParseException {
		if (!AccessTokenType.DPOP.getValue().equalsIgnoreCase(JSONObjectUtils.getString(o, "token_type"))) throw new ParseException("Token type must be DPoP");
		return new DPoPAccessToken(JSONObjectUtils.getNonBlankString(o, "access_token"), parseLifetime(o), Scope.parse(JSONObjectUtils.getString(o, "scope", null)));
	}
}
