package com.nimbusds.openid.connect.provider.authz;

/**
 * Bad API request exception.
 */
public class BadAPIRequestException extends Exception {


	/**
	 * Creates a new bad API request exception with the specified
	 * message.
	 *
	 * @param message The exception message. May be {@code null}.
	 */
	public BadAPIRequestException(final String message) {

		// The message is returned by the endpoints as the 400 response text, so it should be fit
		// for API clients.
		super(message);
	}
}
