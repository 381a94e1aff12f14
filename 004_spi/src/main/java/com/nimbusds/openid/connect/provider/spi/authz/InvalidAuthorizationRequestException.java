package com.nimbusds.openid.connect.provider.spi.authz;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Invalid authorisation request exception, thrown by an
 * {@link AuthorizationRequestValidator}.
 */
public class InvalidAuthorizationRequestException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * The error object for the authorisation error response.
	 */
	private final transient ErrorObject errorObject;


	/**
	 * Controls the redirection of the error back to the client.
	 */
	private final boolean redirectDisabled;


	/**
	 * Creates a new invalid authorisation request exception.
	 *
	 * @param message          The message, for logging. May be
	 *                         {@code null}.
	 * @param errorObject      The error object for the error response,
	 *                         {@code null} for {@code invalid_request}.
	 * @param redirectDisabled {@code true} to show the error to the
	 *                         user instead of redirecting it to the
	 *                         client.
	 */
	public InvalidAuthorizationRequestException(final String message,
						    final @Nullable ErrorObject errorObject,
						    final boolean redirectDisabled) {
		super(message);
		this.errorObject = errorObject != null ? errorObject : OAuth2Error.INVALID_REQUEST;
		this.redirectDisabled = redirectDisabled;
	}


	/**
	 * Returns the error object for the authorisation error response.
	 *
	 * @return The error object.
	 */
	public ErrorObject getErrorObject() {
		return errorObject;
	}


	/**
	 * Returns {@code true} if the error is not to be redirected back to
	 * the client.
	 *
	 * @return {@code true} if the redirect is disabled.
	 */
	public boolean isRedirectDisabled() {
		return redirectDisabled;
	}
}
