// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

/** Access token encoding. */
public enum TokenEncoding {

	/** Opaque identifier, looked up by introspection. */
	IDENTIFIER,

	/** Self-contained (JWT). */
	SELF_CONTAINED;

	@Override
	public String toString() { return name().toLowerCase(java.util.Locale.ROOT); }
}
