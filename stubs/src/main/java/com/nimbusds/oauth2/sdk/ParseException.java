// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;

/** Parse exception; carries the error object the server answers with. */
public class ParseException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public ParseException(final String message) { this(message, (ErrorObject) null); }

	public ParseException(final String message, final Throwable cause) { super(message, null, cause); }

	public ParseException(final String message, final ErrorObject error) { super(message, error); }

	public ParseException(final String message, final ErrorObject error, final Throwable cause) { super(message, error, cause); }

	public ParseException(final String message, final ErrorObject error, final ClientID clientID, final URI redirectURI,
			      final ResponseMode responseMode, final State state) {
		super(message, error, clientID, redirectURI, responseMode, state);
	}

	public ParseException(final String message, final ErrorObject error, final ClientID clientID, final URI redirectURI,
			      final ResponseMode responseMode, final State state, final Throwable cause) {
		super(message, error, clientID, redirectURI, responseMode, state, cause);
	}
}
