// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

/** Signing, verification, encryption, decryption or key processing failure. */
public class JOSEException extends Exception {

	private static final long serialVersionUID = 1L;

	public JOSEException(final String message) {
		super(message);
	}

	public JOSEException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
