// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jwt.proc;

/** A JWT rejected because it has expired. */
public class ExpiredJWTException extends BadJWTException {

	private static final long serialVersionUID = 1L;

	public ExpiredJWTException(final String message) {
		super(message);
	}
}
