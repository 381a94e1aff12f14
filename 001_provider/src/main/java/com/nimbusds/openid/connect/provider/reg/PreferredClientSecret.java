package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;

import java.util.Date;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Preferred OpenID Connect client secret.
 */
@Immutable
public final class PreferredClientSecret extends Secret {
	
	
	/**
	 * Name of the preferred client secret field in client registration
	 * requests.
	 */
	public static final String FIELD_NAME = "preferred_client_secret";


	/**
	 * Creates a new preferred secret with the specified value.
	 *
	 * @param value The secret value.
	 */
	public PreferredClientSecret(final String value) {
		this(value, null);
	}


	/**
	 * Creates a new preferred secret with the specified value and
	 * expiration date.
	 *
	 * @param value   The secret value.
	 * @param expDate The expiration date, {@code null} if not specified.
	 */
	public PreferredClientSecret(final String value, final Date expDate) {
		super(value, expDate);
	}


	/**
	 * Returns the preferred OpenID Connect client secret from the
	 * specified client metadata.
	 *
	 * @param clientMetadata The client metadata, by reference. Must not
	 *                       be {@code null}.
	 *
	 * @return The preferred client secret, {@code null} if not specified.
	 *
	 * @throws InvalidRegistrationException If the preferred secret is
	 *                                      invalid.
	 */
	public static @Nullable PreferredClientSecret parseFrom(final ClientMetadata clientMetadata)
		throws InvalidRegistrationException {

		Object secretString = clientMetadata.getCustomField(FIELD_NAME);

		// Non-string values are ignored, so a JSON number or object yields no preferred secret.
		if (! (secretString instanceof String)) {
			return null;
		}

		// Only the fact that a secret was requested is logged, never its value.
		ProviderLoggers.REGISTRATION.debug("Preferred client_secret requested: true");

		try {
			return new PreferredClientSecret((String) secretString);

		} catch (IllegalArgumentException e) {
			// The Secret constructor rejects unusable values with IllegalArgumentException; this
			// is mapped to invalid_client_metadata, and the rejection reason is appended to the
			// description.
			throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": " + e.getMessage()));
		}
	}
}
