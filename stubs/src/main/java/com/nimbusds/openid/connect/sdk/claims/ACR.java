// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Authentication Context Class Reference (acr). */
public final class ACR extends Identifier {

	public ACR(final String value) {
		super(value);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof ACR && getValue().equals(((Identifier) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
