// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.op;

import java.util.List;
import java.util.Map;

import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;

/** Detects whether an authorisation request is likely an OpenID authentication request (scope with "openid"). */
public final class AuthenticationRequestDetector {

	private AuthenticationRequestDetector() {
	}

	/**
	 * Checks the scope parameter, else the scope claim of a request object
	 * passed by value.
	 */
	public static boolean isLikelyOpenID(final Map<String, List<String>> params) {
		if (params == null) {
			return false;
		}
		List<String> scope = params.get("scope");
		if (scope != null && !scope.isEmpty() && scope.get(0) != null && Scope.parse(scope.get(0)).contains(OIDCScopeValue.OPENID)) {
			return true;
		}
		List<String> request = params.get("request");
		if (request != null && !request.isEmpty() && request.get(0) != null) {
			try {
				Object s = JWTParser.parse(request.get(0)).getJWTClaimsSet().getClaim("scope");
				return s instanceof String && Scope.parse((String) s).contains(OIDCScopeValue.OPENID);
			} catch (java.text.ParseException | RuntimeException e) {
				return false;
			}
		}
		return false;
	}

	public static boolean isLikelyOpenID(final AuthorizationRequest request) {
		return request instanceof AuthenticationRequest || (request != null && request.getScope() != null && request.getScope().contains(OIDCScopeValue.OPENID));
	}
}
