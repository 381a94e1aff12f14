package com.nimbusds.openid.connect.provider.jwt;

/**
 * Client metadata conflict / inconsistency exception.
 */
public class ClientMetadataConflictException extends Exception {
	
	
	/**
	 * Creates a new client metadata conflict exception with the 
	 * specified message detail.
	 */
	public ClientMetadataConflictException(final String message) {
	
		// The fixed prefix makes every message from this exception start the same way, for example
		// "Client metadata conflict / inconsistency: missing method".
		super("Client metadata conflict / inconsistency: " + message);
	}
}
