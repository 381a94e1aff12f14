// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

/** Claim type (OIDC Core 5.6). */
public enum ClaimType {

	NORMAL("normal"),
	AGGREGATED("aggregated"),
	DISTRIBUTED("distributed");

	private final String value;

	ClaimType(final String value) {
		this.value = value;
	}

	/** Returns the protocol value. */
	@Override
	public String toString() {
		return value;
	}
}
