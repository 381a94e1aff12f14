// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import net.minidev.json.JSONObject;

/** Token of unknown kind, e.g. a revocation or exchange request without a recognised type. */
public final class TypelessToken extends Token {

	private static final long serialVersionUID = 1L;

	public TypelessToken(final String value) { super(value); }

	@Override
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("token", getValue());
		return o;
	}

	/** Equal to any token with the same value. */
	@Override
	public boolean equals(final Object o) { return o instanceof Token && getValue().equals(((Token) o).getValue()); }

	@Override
	public int hashCode() { return getValue().hashCode(); }
}
