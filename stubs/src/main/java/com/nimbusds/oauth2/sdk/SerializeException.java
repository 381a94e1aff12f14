// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

/** Unchecked exception thrown when a message can't be serialised. */
public class SerializeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SerializeException(final String message) { super(message); }

	public SerializeException(final String message, final Throwable cause) { super(message, cause); }
}
