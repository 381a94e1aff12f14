// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import java.util.*;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;

/** Access token, optional refresh token and mutable metadata of a token response. */
public class Tokens {

	private final AccessToken accessToken;
	private final RefreshToken refreshToken;
	private final Map<String, Object> metadata = new HashMap<>();

	public Tokens(final AccessToken accessToken, final RefreshToken refreshToken) {
		this.accessToken = Objects.requireNonNull(accessToken, "The access token must not be null");
		this.refreshToken = refreshToken;
	}

	public AccessToken getAccessToken() { return accessToken; }

	public RefreshToken getRefreshToken() { return refreshToken; }

	/** Mutable metadata; not serialised. */
	public Map<String, Object> getMetadata() { return metadata; }

	public JSONObject toJSONObject() {
		JSONObject o = accessToken.toJSONObject();
		if (refreshToken != null) o.putAll(refreshToken.toJSONObject());
		return o;
	}

	public static Tokens parse(final JSONObject o) throws ParseException {
		return new Tokens(AccessToken.parse(o), RefreshToken.parse(o));
	}
}
