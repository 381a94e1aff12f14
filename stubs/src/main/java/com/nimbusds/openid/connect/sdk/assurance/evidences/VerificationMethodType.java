// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.assurance.evidences;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Identity assurance evidence identifier: VerificationMethodType. */
public final class VerificationMethodType extends Identifier {

	public VerificationMethodType(final String value) {
		super(value);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof VerificationMethodType && getValue().equals(((Identifier) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
