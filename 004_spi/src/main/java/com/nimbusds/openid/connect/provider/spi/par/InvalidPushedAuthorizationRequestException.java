package com.nimbusds.openid.connect.provider.spi.par;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Invalid pushed authorisation request exception, thrown by a
 * {@link PARValidator}.
 */
public class InvalidPushedAuthorizationRequestException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * The error object for the pushed authorisation error response.
	 */
	private final transient ErrorObject errorObject;


	/**
	 * Creates a new invalid pushed authorisation request exception.
	 *
	 * @param message     The message, for logging. May be {@code null}.
	 * @param errorObject The error object for the error response,
	 *                    {@code null} for {@code invalid_request}.
	 */
	public InvalidPushedAuthorizationRequestException(final String message, final @Nullable ErrorObject errorObject) {
		super(message);
		this.errorObject = errorObject != null ? errorObject : OAuth2Error.INVALID_REQUEST;
	}


	/**
	 * Returns the error object for the pushed authorisation error
	 * response.
	 *
	 * @return The error object.
	 */
	public ErrorObject getErrorObject() {
		return errorObject;
	}
}
