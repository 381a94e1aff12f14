// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.policy.factories;

/** Couldn't formulate a metadata policy. */
public class PolicyFormulationException extends Exception {

	private static final long serialVersionUID = 1L;

	public PolicyFormulationException(final String message) {
		super(message);
	}

	public PolicyFormulationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
