// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Session ID (sid) claim, OIDC Front/Back-Channel Logout. */
public final class SessionID extends Identifier {

	public SessionID(final String value) {
		super(value);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof SessionID && getValue().equals(((Identifier) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
