package com.nimbusds.openid.connect.provider.authz.resolvers;

/**
 * An exception indicating an illegal OpenID Connect error specification, such
 * as a malformed error URI.
 */
public class IllegalOIDCErrorSpecException extends Exception {
	
	
	/**
	 * Creates a new illegal OpenID Connect error specification exception.
	 *
	 * @param message The exception message.
	 */
	public IllegalOIDCErrorSpecException(final String message) {
		// A checked exception, so callers must handle a bad error spec explicitly.
		super(message);
	}
}
