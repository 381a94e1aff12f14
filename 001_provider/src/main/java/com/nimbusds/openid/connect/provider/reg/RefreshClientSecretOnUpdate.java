package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;

import net.jcip.annotations.Immutable;

/**
 * Client request to refresh its secret on a client update, set with the
 * custom {@code refresh_client_secret} boolean metadata field.
 */
@Immutable
public final class RefreshClientSecretOnUpdate {
	
	
	/**
	 * The custom client metadata field name.
	 */
	public static final String FIELD_NAME = "refresh_client_secret";
	
	
	/**
	 * The default: no refresh requested.
	 */
	public static final RefreshClientSecretOnUpdate DEFAULT = new RefreshClientSecretOnUpdate(false);
	
	
	/**
	 * Refresh requested.
	 */
	private static final RefreshClientSecretOnUpdate REFRESH = new RefreshClientSecretOnUpdate(true);
	
	
	/**
	 * The refresh flag.
	 */
	private final boolean refresh;
	
	
	private RefreshClientSecretOnUpdate(final boolean refresh) {
		this.refresh = refresh;
	}
	
	
	/**
	 * Returns {@code true} if a refresh of the client secret is
	 * requested.
	 *
	 * @return {@code true} if a refresh is requested.
	 */
	public boolean get() {
		return refresh;
	}
	
	
	/**
	 * Parses the refresh request from the custom metadata field of the
	 * specified client metadata.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @return The refresh request, {@link #DEFAULT} if not specified.
	 *
	 * @throws InvalidRegistrationException If the field value is not a
	 *                                      boolean.
	 */
	public static RefreshClientSecretOnUpdate parseFrom(final ClientMetadata clientMetadata)
		throws InvalidRegistrationException {
		
		Object value = clientMetadata.getCustomFields().get(FIELD_NAME);
		
		if (value == null) {
			return DEFAULT;
		}
		
		if (value instanceof Boolean) {
			return (Boolean) value ? REFRESH : DEFAULT;
		}
		
		if ("true".equals(value) || "false".equals(value)) {
			return Boolean.parseBoolean((String) value) ? REFRESH : DEFAULT;
		}
		
		throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": The " + FIELD_NAME + " must be a boolean"));
	}
}
