// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Base of OAuth 2.0 tokens. */
public abstract class Token extends Identifier {

	private static final long serialVersionUID = 1L;

	protected Token() { super(); }

	protected Token(final int byteLength) { super(byteLength); }

	protected Token(final String value) { super(value); }

	/** JSON members of the token in a token response. */
	public abstract JSONObject toJSONObject();
}
