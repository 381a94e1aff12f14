package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;

/**
 * Preferred client ID in use exception.
 */
public class PreferredClientIDInUseException extends InvalidRegistrationException {


	/**
	 * Creates a new preferred client ID in use exception.
	 *
	 * @param clientID The preferred client ID.
	 */
	public PreferredClientIDInUseException(final ClientID clientID) {

		// Reported as invalid_client_metadata so the client gets a standard registration error.
		super(RegistrationError.INVALID_CLIENT_METADATA.setDescription("The preferred client_id is already in use: " + clientID));
	}
}
