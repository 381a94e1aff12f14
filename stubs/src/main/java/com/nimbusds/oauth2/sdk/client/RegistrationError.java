// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.client;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/** Client registration errors (RFC 7591 section 3.2.2). */
public final class RegistrationError {

	public static final ErrorObject INVALID_REDIRECT_URI = new ErrorObject("invalid_redirect_uri", "Invalid redirection URI(s)", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject INVALID_CLIENT_METADATA = new ErrorObject("invalid_client_metadata", "Invalid client metadata field", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject INVALID_SOFTWARE_STATEMENT = new ErrorObject("invalid_software_statement", "Invalid software statement", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject UNAPPROVED_SOFTWARE_STATEMENT = new ErrorObject("unapproved_software_statement", "Unapproved software statement", HTTPResponse.SC_BAD_REQUEST);

	private RegistrationError() { }
}
