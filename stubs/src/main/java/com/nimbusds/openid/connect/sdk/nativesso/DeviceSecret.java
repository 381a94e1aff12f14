// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.nativesso;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Native SSO device secret. */
public final class DeviceSecret extends Identifier {

	public DeviceSecret(final String value) {
		super(value);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof DeviceSecret && getValue().equals(((Identifier) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
