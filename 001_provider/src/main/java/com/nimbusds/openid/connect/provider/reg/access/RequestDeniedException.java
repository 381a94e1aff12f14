package com.nimbusds.openid.connect.provider.reg.access;

import com.nimbusds.oauth2.sdk.token.BearerTokenError;

/**
 * Exception thrown to deny a client registration request to the OpenID
 * Connect provider.
 */
public final class RequestDeniedException extends Exception {


	/**
	 * The OAuth 2.0 bearer token error.
	 */
	private final BearerTokenError errorObject;


	/**
	 * Creates a new request denied exception for the specified error
	 * object.
	 *
	 * @param errorObject The OAuth 2.0 bearer token error. Must not be
	 *                    {@code null}.
	 */
	public RequestDeniedException(final BearerTokenError errorObject) {

		// The error object is required because callers turn it into the OAuth error response via
		// getBearerTokenError().
		if (errorObject == null)
			throw new IllegalArgumentException("The error object must not be null");

		this.errorObject = errorObject;
	}


	/**
	 * Creates a new request denied exception.
	 *
	 * @param errorObject The bearer token error. Must not be
	 *                    {@code null}.
	 * @param message     The exception message, for logging.
	 */
	public RequestDeniedException(final BearerTokenError errorObject, final String message) {

		super(message);

		if (errorObject == null)
			throw new IllegalArgumentException("The error object must not be null");

		this.errorObject = errorObject;
	}


	/**
	 * Returns the OAuth 2.0 bearer token error.
	 *
	 * @return The OAuth 2.0 bearer token error.
	 */
	public BearerTokenError getBearerTokenError() {

		return errorObject;
	}
}
