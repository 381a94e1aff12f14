// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.entities;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Entity type of federation metadata (OpenID Federation 1.0, 5.1). */
public final class FederationMetadataType extends Identifier {

	private static final long serialVersionUID = 1L;

	public static final FederationMetadataType OPENID_RELYING_PARTY = new FederationMetadataType("openid_relying_party");

	public static final FederationMetadataType OPENID_PROVIDER = new FederationMetadataType("openid_provider");

	public static final FederationMetadataType FEDERATION_ENTITY = new FederationMetadataType("federation_entity");

	public FederationMetadataType(final String value) {
		super(value);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof FederationMetadataType && getValue().equals(((FederationMetadataType) o).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
