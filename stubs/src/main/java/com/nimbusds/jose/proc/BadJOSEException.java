// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.proc;

/** A JOSE object rejected as invalid or unacceptable (e.g. bad signature, no matching key). */
public class BadJOSEException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadJOSEException(final String message) {
		super(message);
	}

	public BadJOSEException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
