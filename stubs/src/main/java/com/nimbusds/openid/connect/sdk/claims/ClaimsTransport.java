// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

/** Transport of released claims. */
public enum ClaimsTransport {

	USERINFO("userinfo"),
	ID_TOKEN("id_token");

	private final String value;

	ClaimsTransport(final String value) {
		this.value = value;
	}

	/** Returns the protocol value. */
	@Override
	public String toString() {
		return value;
	}

	/** Returns the default value. */
	public static ClaimsTransport getDefault() {
		return USERINFO;
	}
}
