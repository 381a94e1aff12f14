// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;

/** Base checked exception, optionally carrying an OAuth 2.0 error and the details needed for a redirect. */
public class GeneralException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorObject error;
	private final ClientID clientID;
	private final URI redirectURI;
	private final ResponseMode responseMode;
	private final State state;

	public GeneralException(final String message) { this(message, null, null, null, null, null, null); }

	public GeneralException(final ErrorObject error) { this(error != null ? error.getDescription() : null, error); }

	public GeneralException(final String message, final ErrorObject error) { this(message, error, null, null, null, null, null); }

	public GeneralException(final String message, final Throwable cause) { this(message, null, null, null, null, null, cause); }

	public GeneralException(final String message, final ErrorObject error, final Throwable cause) { this(message, error, null, null, null, null, cause); }

	public GeneralException(final String message, final ErrorObject error, final ClientID clientID, final URI redirectURI,
				final ResponseMode responseMode, final State state) {
		this(message, error, clientID, redirectURI, responseMode, state, null);
	}

	public GeneralException(final String message, final ErrorObject error, final ClientID clientID, final URI redirectURI,
				final ResponseMode responseMode, final State state, final Throwable cause) {
		super(message, cause);
		this.error = error;
		this.clientID = clientID;
		this.redirectURI = redirectURI;
		this.responseMode = responseMode;
		this.state = state;
	}

	public ErrorObject getErrorObject() { return error; }

	public ClientID getClientID() { return clientID; }

	public URI getRedirectionURI() { return redirectURI; }

	public ResponseMode getResponseMode() { return responseMode; }

	public State getState() { return state; }
}
