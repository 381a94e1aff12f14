// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

/** Requirement of a requested claim. */
public enum ClaimRequirement {

	ESSENTIAL("essential"),
	VOLUNTARY("voluntary");

	private final String value;

	ClaimRequirement(final String value) {
		this.value = value;
	}

	/** Returns the protocol value. */
	@Override
	public String toString() {
		return value;
	}
}
