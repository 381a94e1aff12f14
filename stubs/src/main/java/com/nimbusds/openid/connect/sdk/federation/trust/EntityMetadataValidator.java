// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.trust;

import net.minidev.json.JSONObject;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.FederationMetadataType;

/** Validates the metadata of the leaf entity during trust chain resolution. */
public interface EntityMetadataValidator {

	/** The metadata type to validate. */
	FederationMetadataType getType();

	/** Validates the metadata of the given type, {@code null} if absent. */
	void validate(EntityID entityID, JSONObject metadata) throws InvalidEntityMetadataException;
}
