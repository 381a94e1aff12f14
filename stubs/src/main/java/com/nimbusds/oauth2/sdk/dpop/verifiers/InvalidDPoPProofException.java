// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.dpop.verifiers;

/** Invalid DPoP proof. */
public class InvalidDPoPProofException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidDPoPProofException(final String message) { super(message); }

	public InvalidDPoPProofException(final String message, final Throwable cause) { super(message, cause); }
}
