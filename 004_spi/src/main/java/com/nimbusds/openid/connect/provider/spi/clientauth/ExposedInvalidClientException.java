package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Invalid client exception whose error description and URI are exposed
 * to the client in the {@code invalid_client} error response.
 */
public class ExposedInvalidClientException extends InvalidClientException {


	private static final long serialVersionUID = 1L;


	/**
	 * The exposed error object.
	 */
	private final ErrorObject errorObject;


	/**
	 * Creates a new exposed invalid client exception.
	 *
	 * @param message          The message, for logging. May be
	 *                         {@code null}.
	 * @param errorDescription The exposed error description,
	 *                         {@code null} if not specified.
	 * @param errorURI         The exposed error URI, {@code null} if not
	 *                         specified.
	 */
	public ExposedInvalidClientException(final String message,
					     final @Nullable String errorDescription,
					     final @Nullable URI errorURI) {
		super(message);
		ErrorObject error = OAuth2Error.INVALID_CLIENT;
		if (errorDescription != null) {
			error = error.setDescription(errorDescription);
		}
		if (errorURI != null) {
			error = error.setURI(errorURI);
		}
		errorObject = error;
	}


	@Override
	public ErrorObject getErrorObject() {
		return errorObject;
	}
}
