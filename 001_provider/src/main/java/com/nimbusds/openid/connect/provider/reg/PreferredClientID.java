package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utility for parsing a preferred OpenID Connect client ID from a dynamic
 * client registration request.
 */
public final class PreferredClientID {
	
	
	/**
	 * Name of the preferred client_id field in client registration
	 * requests.
	 */
	public static final String FIELD_NAME = "preferred_client_id";
	
	
	/**
	 * Returns the preferred OpenID Connect client ID from the specified
	 * client metadata.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @return The preferred client ID, {@code null} if not specified.
	 *
	 * @throws InvalidRegistrationException If the preferred client ID is
	 * invalid.
	 */
	public static @Nullable ClientID parseFrom(final ClientMetadata clientMetadata)
		throws InvalidRegistrationException {
		
		// Parse the client ID string
		Object idString = clientMetadata.getCustomField(FIELD_NAME);
		
		// A missing field or one with a non-string value, such as a number, is treated as not
		// specified rather than as an error.
		if (! (idString instanceof String)) {
			// Not specified
			return null;
		}
		
		ProviderLoggers.REGISTRATION.debug("Requested preferred client_id: {}", idString);
		
		try {
			// The ClientID constructor rejects invalid values with IllegalArgumentException, which
			// becomes an invalid_client_metadata error.
			return new ClientID((String)idString);
			
		} catch (IllegalArgumentException e) {
			throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": " + e.getMessage()));
		}
	}
	
	
	/**
	 * Prevents public instantiation. 
	 */
	private PreferredClientID() {}
}
