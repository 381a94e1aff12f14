// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

/** Failure to obtain keys from their source. */
public class KeySourceException extends JOSEException {

	private static final long serialVersionUID = 1L;

	public KeySourceException(final String message) {
		super(message);
	}

	public KeySourceException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
