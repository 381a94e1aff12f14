package com.nimbusds.openid.connect.provider.spi.reg;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.client.RegistrationError;

/**
 * Invalid client registration exception.
 */
public class InvalidRegistrationException extends Exception {
	
	
	/**
	 * The error object (to be returned in a registration error response).
	 */
	private final ErrorObject errorObject;


	/**
	 * Creates a new invalid client registration exception with the 
	 * specified error object.
 	 *
	 * @param errorObject The error object. If {@code null} defaults to
	 *                    invalid client metadata.
	 */
	public InvalidRegistrationException(final ErrorObject errorObject) {

		super();

		if (errorObject == null) {
			// A null argument falls back to the generic invalid client metadata error, so
			// getErrorObject never returns null.
			this.errorObject = RegistrationError.INVALID_CLIENT_METADATA;
		} else {
			this.errorObject = errorObject;
		}
	}


	/**
	 * Creates a new invalid client registration exception with the 
	 * specified field name and additional details.
	 *
	 * @param field       The field name. May be {@code null}.
	 * @param description Optional additional error description,
	 *                    {@code null} if not specified.
	 */
	public InvalidRegistrationException(final String field, final String description) {

		super();

		// A null field comes out as the text "null" in the description; for example field "jwks"
		// with description "bad key" gives "Invalid client metadata field jwks: bad key".
		errorObject = RegistrationError.INVALID_CLIENT_METADATA.setDescription(
			"Invalid client metadata field " + field + (description != null ? ": " + description : ""));
	}
	
	
	/**
	 * Gets the specific error object for the registration error response.
	 *
	 * @return The error object.
	 */
	public ErrorObject getErrorObject() {

		return errorObject;
	}
}
