// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore;


/**
 * Thrown when a subject has reached the maximum number of sessions.
 */
public class SessionQuotaException extends Exception {

	private static final long serialVersionUID = 1L;

	public SessionQuotaException(final String message) {
		super(message);
	}
}
