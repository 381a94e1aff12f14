// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import java.net.URI;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.util.URLUtils;

/** Parses OpenID Connect authentication responses: JARM, error or success. */
public final class AuthenticationResponseParser {

	private AuthenticationResponseParser() {
	}

	private static String first(final Map<String, List<String>> params, final String name) {
		List<String> v = params.get(name);
		return v == null || v.isEmpty() || v.get(0) == null || v.get(0).isEmpty() ? null : v.get(0);
	}

	private static JWT parseJWT(final String s, final String name) throws ParseException {
		try {
			return JWTParser.parse(s);
		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid " + name + ": " + e.getMessage(), e);
		}
	}

	/** Parses a response from the redirect URI and the response parameters. */
	public static AuthenticationResponse parse(final URI redirectURI, final Map<String, List<String>> params) throws ParseException {
		String v = first(params, "response");
		if (v != null) {
			return new AuthenticationSuccessResponse(redirectURI, parseJWT(v, "JWT response"), null);
		}
		v = first(params, "state");
		State state = v != null ? new State(v) : null;
		v = first(params, "iss");
		Issuer iss = v != null ? new Issuer(v) : null;
		if (first(params, "error") != null) {
			ErrorObject error = AuthorizationErrorResponse.parse(redirectURI, params).getErrorObject();
			return new AuthenticationErrorResponse(redirectURI, error, state, iss, null);
		}
		v = first(params, "code");
		AuthorizationCode code = v != null ? new AuthorizationCode(v) : null;
		v = first(params, "id_token");
		JWT idToken = v != null ? parseJWT(v, "id_token") : null;
		AccessToken at = null;
		if (first(params, "access_token") != null) {
			JSONObject o = new JSONObject();
			params.forEach((k, val) -> {
				if (val != null && !val.isEmpty()) {
					o.put(k, "expires_in".equals(k) ? parseLong(val.get(0)) : val.get(0));
				}
			});
			at = AccessToken.parse(o);
		}
		if (code == null && idToken == null && at == null) {
			throw new ParseException("Missing code, id_token or access_token parameter");
		}
		v = first(params, "session_state");
		return new AuthenticationSuccessResponse(redirectURI, code, idToken, at, state, v != null ? new State(v) : null, iss, null);
	}

	private static Object parseLong(final String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return s;
		}
	}

	/** Parses a response from a redirect URI with the parameters in the fragment or the query. */
	public static AuthenticationResponse parse(final URI uri) throws ParseException {
		String params = uri.getRawFragment() != null ? uri.getRawFragment() : uri.getRawQuery();
		if (params == null) {
			throw new ParseException("Missing authentication response parameters");
		}
		String s = uri.toString();
		return parse(URI.create(s.substring(0, s.indexOf(uri.getRawFragment() != null ? '#' : '?'))), URLUtils.parseParameters(params));
	}
}
