// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

/** Refresh token. */
public final class RefreshToken extends Token {

	private static final long serialVersionUID = 1L;

	public RefreshToken() { super(); }

	public RefreshToken(final int byteLength) { super(byteLength); }

	public RefreshToken(final String value) { super(value); }

	@Override
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("refresh_token", getValue());
		return o;
	}

	/** Parses the refresh_token member, null if none. */
	public static RefreshToken parse(final JSONObject o) throws ParseException {
		String v = JSONObjectUtils.getString(o, "refresh_token", null);
		return v != null && !v.isBlank() ? new RefreshToken(v) : null;
	}
}
