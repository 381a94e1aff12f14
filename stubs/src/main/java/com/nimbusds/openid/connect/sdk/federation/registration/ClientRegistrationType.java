// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.registration;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Federation client registration type (OpenID Federation 1.0, 12). */
public final class ClientRegistrationType extends Identifier {

	private static final long serialVersionUID = 1L;

	public static final ClientRegistrationType AUTOMATIC = new ClientRegistrationType("automatic");

	public static final ClientRegistrationType EXPLICIT = new ClientRegistrationType("explicit");

	public ClientRegistrationType(final String value) {
		super(value);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof ClientRegistrationType && getValue().equals(((ClientRegistrationType) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
