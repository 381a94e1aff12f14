package com.nimbusds.openid.connect.provider.reg.sectorid;

/**
 * Invalid Sector identifier URI exception.
 */
public class InvalidSectorIDURIException extends Exception {
	
	
	/**
	 * Creates a new invalid sector identifier URI exception.
	 *
	 * @param message The message.
	 */
	public InvalidSectorIDURIException(final String message) {
		// The message is later prefixed with "Invalid sector ID URI: " when turned into a
		// registration error.
		super(message);
	}
}
