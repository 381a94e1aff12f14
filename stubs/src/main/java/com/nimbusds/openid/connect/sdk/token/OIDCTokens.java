// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.token;

import net.minidev.json.JSONObject;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

/** Tokens of an OpenID Connect token response: ID token, access token, optional refresh token (OIDC Core 3.1.3.3). */
public class OIDCTokens extends Tokens {

	private final JWT idToken;

	private final String idTokenString;

	public OIDCTokens(final JWT idToken, final AccessToken accessToken, final RefreshToken refreshToken) {
		super(accessToken, refreshToken);
		if (idToken == null) {
			throw new IllegalArgumentException("The ID token must not be null");
		}
		this.idToken = idToken;
		this.idTokenString = null;
	}

	public OIDCTokens(final String idTokenString, final AccessToken accessToken, final RefreshToken refreshToken) {
		super(accessToken, refreshToken);
		if (idTokenString == null || idTokenString.isBlank()) {
			throw new IllegalArgumentException("The ID token must not be null");
		}
		this.idToken = null;
		this.idTokenString = idTokenString;
	}

	/** Returns the ID token, parsed if given as string ({@code null} if not parseable). */
	public JWT getIDToken() {
		if (idToken != null) {
			return idToken;
		}
		try {
			return JWTParser.parse(idTokenString);
		} catch (java.text.ParseException e) {
			return null;
		}
	}

	public String getIDTokenString() {
		return idToken != null ? idToken.serialize() : idTokenString;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject o = super.toJSONObject();
		o.put("id_token", getIDTokenString());
		return o;
	}
}
