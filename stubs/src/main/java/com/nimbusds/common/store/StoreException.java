// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.store;


/**
 * Data store exception, unchecked.
 */
public class StoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;


	public StoreException(final String message) {
		super(message);
	}


	public StoreException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
