// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.assurance;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Identity assurance trust framework identifier. */
public final class IdentityTrustFramework extends Identifier {

	public IdentityTrustFramework(final String value) {
		super(value);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof IdentityTrustFramework && getValue().equals(((Identifier) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
