// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.trust;

/** Trust chain resolution failed. */
public class ResolveException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResolveException(final String message) {
		super(message);
	}

	public ResolveException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
