// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.op;

/** Names of endpoints where a federation client authenticates. */
public enum EndpointName {

	AR("ar"),
	PAR("par"),
	AUTHORIZATION("authorization");

	private final String value;

	EndpointName(final String value) {
		this.value = value;
	}

	/** Returns the protocol value. */
	@Override
	public String toString() {
		return value;
	}
}
