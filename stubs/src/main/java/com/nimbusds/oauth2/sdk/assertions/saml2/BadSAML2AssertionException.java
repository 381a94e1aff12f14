// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.assertions.saml2;

/** Bad SAML 2.0 assertion: invalid details or signature. */
public class BadSAML2AssertionException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadSAML2AssertionException(final String message) { super(message); }

	public BadSAML2AssertionException(final String message, final Throwable cause) { super(message, cause); }
}
