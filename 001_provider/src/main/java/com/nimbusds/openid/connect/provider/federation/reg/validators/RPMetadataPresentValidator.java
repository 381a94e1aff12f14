package com.nimbusds.openid.connect.provider.federation.reg.validators;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.FederationMetadataType;
import com.nimbusds.openid.connect.sdk.federation.trust.EntityMetadataValidator;
import com.nimbusds.openid.connect.sdk.federation.trust.InvalidEntityMetadataException;

import net.minidev.json.JSONObject;

/**
 * RP metadata presence validator.
 */
public class RPMetadataPresentValidator implements EntityMetadataValidator {
	
	
	/**
	 * Returns {@link FederationMetadataType#OPENID_RELYING_PARTY the RP type}.
	 */
	@Override
	public FederationMetadataType getType() {
		// Tells the trust chain resolver which metadata type in the entity statement this
		// validator receives.
		return FederationMetadataType.OPENID_RELYING_PARTY;
	}
	
	
	/**
	 * Validates the metadata.
	 *
	 * @param entityID The entity ID.
	 * @param metadata The metadata (of the specific type),
	 *                 {@code null} if not specified.
	 *
	 * @throws InvalidEntityMetadataException If the metadata is
	 *                                        missing or empty.
	 */
	@Override
	public void validate(final EntityID entityID, final JSONObject metadata)
		throws InvalidEntityMetadataException {
		
		// Treats an empty JSON object the same as absent metadata; subclasses call this first and
		// rely on it.
		if (metadata == null || metadata.isEmpty()) {
			throw new InvalidEntityMetadataException("Missing required RP metadata for entity ID " + entityID);
		}
	}
}
