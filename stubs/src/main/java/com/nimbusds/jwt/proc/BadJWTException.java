// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jwt.proc;

import com.nimbusds.jose.proc.BadJOSEException;

/** A JWT rejected for its claims or form. */
public class BadJWTException extends BadJOSEException {

	private static final long serialVersionUID = 1L;

	public BadJWTException(final String message) {
		super(message);
	}

	public BadJWTException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
