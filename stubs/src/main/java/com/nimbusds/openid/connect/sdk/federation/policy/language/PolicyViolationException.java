// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.policy.language;

/** Metadata policy violation or combination conflict (OpenID Federation 1.0, 6.1). */
public class PolicyViolationException extends Exception {

	private static final long serialVersionUID = 1L;

	public PolicyViolationException(final String message) {
		super(message);
	}

	public PolicyViolationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
