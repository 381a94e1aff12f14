// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Authentication Method Reference (amr), RFC 8176. */
public final class AMR extends Identifier {

	public AMR(final String value) {
		super(value);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof AMR && getValue().equals(((Identifier) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
