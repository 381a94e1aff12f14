// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import com.nimbusds.oauth2.sdk.ParseException;

/** Parsing of access tokens from Authorization headers. */
public final class AccessTokenParseUtils {

	private AccessTokenParseUtils() { }

	/** Returns the scheme of an Authorization header: Bearer, DPoP, or another scheme as given. */
	public static AccessTokenType determineAccessTokenTypeFromAuthorizationHeader(final String header) throws ParseException {
		if (header == null || header.isBlank()) throw new ParseException("Missing HTTP Authorization header", BearerTokenError.MISSING_TOKEN);
		String scheme = header.trim().split("\\s+", 2)[0];
		if (AccessTokenType.BEARER.getValue().equalsIgnoreCase(scheme)) return AccessTokenType.BEARER;
		if (AccessTokenType.DPOP.getValue().equalsIgnoreCase(scheme)) return AccessTokenType.DPOP;
		return new AccessTokenType(scheme);
	}

	/** Returns the token value of an Authorization header with the given scheme. */
	public static String parseValueFromAuthorizationHeader(final String header, final AccessTokenType type) throws ParseException {
		return AccessToken.parseValue(header, type, BearerTokenError.MISSING_TOKEN, BearerTokenError.INVALID_REQUEST);
	}
}
