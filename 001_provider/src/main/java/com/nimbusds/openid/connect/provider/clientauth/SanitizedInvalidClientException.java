package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.provider.spi.clientauth.ExposedInvalidClientException;

import java.net.URI;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Sanitized invalid client exception that is safe exposed in OAuth 2.0 error
 * response and HTTP response status messages.
 */
public class SanitizedInvalidClientException extends InvalidClientException {
	
	
	/**
	 * The exception message.
	 */
	public static final String MESSAGE = "Invalid client";
	
	
	/**
	 * The exception error description.
	 */
	public static final String ERROR_DESCRIPTION = "Invalid client: Possible causes may be 1) missing / invalid client_id; 2) missing client authentication; 3) invalid or expired client secret; 4) invalid or expired JWT authentication; 5) invalid or expired client X.509 certificate; 6) an unexpected client authentication method";
	
	
	/**
	 * The OAuth 2.0 error object.
	 */
	private final ErrorObject errorObject;


	/**
	 * The client authentication identifier, for logging.
	 */
	private final ClientAuthenticationID clientAuthID;


	/**
	 * Creates a new sanitized invalid client exception with the standard
	 * message {@value #MESSAGE}.
	 *
	 * @param clientAuthID The client authentication identifier, for
	 *                     logging. Must not be {@code null}.
	 */
	public SanitizedInvalidClientException(final ClientAuthenticationID clientAuthID) {

		super(MESSAGE);
		// This uses the fixed generic description, so no detail about why authentication failed
		// reaches the client; only the client_auth_id is added for correlation.
		errorObject = OAuth2Error.INVALID_CLIENT
			.setDescription(ERROR_DESCRIPTION)
			.setCustomParams(Map.of("client_auth_id", clientAuthID.getValue()));
		// The assert runs after clientAuthID.getValue() has already been called, so a null
		// argument fails there first.
		assert clientAuthID != null;
		this.clientAuthID = clientAuthID;
	}


	/**
	 * Creates a new sanitized invalid client exception.
	 *
	 * @param errorDescription The error description, {@code null} if not
	 *                         specified.
	 * @param errorURI         The error URI, {@code null} if not
	 *                         specified.
	 * @param clientAuthID     The client authentication identifier, for
	 *                         logging. Must not be {@code null}.
	 */
	private SanitizedInvalidClientException(final @Nullable String errorDescription,
						final @Nullable URI errorURI,
						final ClientAuthenticationID clientAuthID) {

		super(MESSAGE);
		// The description and URI are passed through as given, which is why this constructor is
		// private and reached only through convert.
		errorObject = OAuth2Error.INVALID_CLIENT
			.setDescription(errorDescription)
			.setURI(errorURI)
			.setCustomParams(Map.of("client_auth_id", clientAuthID.getValue()));
		assert clientAuthID != null;
		this.clientAuthID = clientAuthID;
	}


	@Override
	public ErrorObject getErrorObject() {

		return errorObject;
	}


	/**
	 * Returns the client authentication ID.
	 *
	 * @return The client authentication ID.
	 */
	public ClientAuthenticationID getClientAuthenticationID() {
		return clientAuthID;
	}


	/**
	 * Converts the specified invalid client exception to a sanitised
	 * invalid client exception.
	 *
	 * @param e            The invalid client exception. Must not be
	 *                     {@code null}.
	 * @param clientAuthID The client authentication method identifier,
	 *                     for logging. Must not be {@code null}.
	 *
	 * @return The sanitised exception.
	 */
	public static SanitizedInvalidClientException convert(final InvalidClientException e, final ClientAuthenticationID clientAuthID) {

		// Unsupported-method exceptions keep their own message, so the client learns which
		// authentication method was expected.
		if (e instanceof UnsupportedClientAuthenticationException) {

			// Retain the client authentication error details in the OAuth 2.0 error descr
			return new SanitizedInvalidClientException(e.getMessage(), null, clientAuthID);

		} else if (e instanceof ExposedInvalidClientException) {

			// Retain the exposed error description and URI in the OAuth 2.0 error
			return new SanitizedInvalidClientException(e.getErrorObject().getDescription(), e.getErrorObject().getURI(), clientAuthID);

		} else {

			// Make sure client authn specific details don't get exposed to the client
			return new SanitizedInvalidClientException(clientAuthID);
		}
	}
}
