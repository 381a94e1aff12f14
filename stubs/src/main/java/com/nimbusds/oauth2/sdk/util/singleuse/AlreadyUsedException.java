// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.util.singleuse;

/** Thrown when an object has already been used. */
public class AlreadyUsedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlreadyUsedException(final String message) { super(message); }
}
