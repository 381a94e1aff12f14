package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;

/**
 * Indicates that the federation relying party (client) was already
 * registered.
 */
public class FederationClientAlreadyRegisteredException extends Exception {


	/**
	 * Creates a new federation relying party already registered exception.
	 *
	 * @param entityID The LLC entity ID. Must not be {@code null}.
	 */
	public FederationClientAlreadyRegisteredException(final EntityID entityID) {
		// The message names the entity ID; the assertion runs after the super call because that
		// call must come first.
		super("The federation client is already registered: " + entityID);
		assert entityID != null;
	}
}
