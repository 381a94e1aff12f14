// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.trust;

/** Invalid entity metadata, raised by an entity metadata validator. */
public class InvalidEntityMetadataException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidEntityMetadataException(final String message) {
		super(message);
	}

	public InvalidEntityMetadataException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
