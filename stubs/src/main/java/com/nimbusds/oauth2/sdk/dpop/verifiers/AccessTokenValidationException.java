// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.dpop.verifiers;

/** The access token doesn't match its DPoP binding. */
public class AccessTokenValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessTokenValidationException(final String message) { super(message); }
}
