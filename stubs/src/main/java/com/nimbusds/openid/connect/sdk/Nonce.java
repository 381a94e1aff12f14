// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Nonce, binds the client session to the ID token (OIDC Core 3.1.2.1). */
public final class Nonce extends Identifier {

	public Nonce(final String value) {
		super(value);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof Nonce && getValue().equals(((Identifier) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
