// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

/** A key of unacceptable length. */
public class KeyLengthException extends JOSEException {

	private static final long serialVersionUID = 1L;

	public KeyLengthException(final String message) {
		super(message);
	}
}
