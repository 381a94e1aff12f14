// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import net.minidev.json.JSONObject;

/** Access token of unknown type, e.g. received for introspection or revocation. */
public class TypelessAccessToken extends AccessToken {

	private static final long serialVersionUID = 1L;

	public TypelessAccessToken(final String value) { super(AccessTokenType.UNKNOWN, value); }

	@Override
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("access_token", getValue());
		return o;
	}

	/** Equal to any access token with the same value. */
	@Override
	public boolean equals(final Object o) { return o instanceof AccessToken && getValue().equals(((AccessToken) o).getValue()); }

	@Override
	public int hashCode() { return getValue().hashCode(); }
}
