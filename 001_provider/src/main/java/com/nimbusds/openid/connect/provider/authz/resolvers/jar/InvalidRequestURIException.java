package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.oauth2.sdk.OAuth2Error;

/**
 * Indicates that the request URI doesn't conform to the Signed
 * Authorization Request (JAR) specification.
 */
public class InvalidRequestURIException extends JARException {


	/**
	 * Creates a new exception to indicate an invalid Signed
	 * Authorization Request (JAR) request URI.
	 *
	 * @param message A description of the cause.
	 */
	InvalidRequestURIException(final String message) {

		// No claims set is kept, so error responses from this exception rely only on parameters
		// given outside the JWT.
		super(message, OAuth2Error.INVALID_REQUEST_URI.appendDescription(": " + message));
	}
}
