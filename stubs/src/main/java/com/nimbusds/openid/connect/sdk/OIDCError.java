// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/** OpenID Connect specific error codes (OIDC Core 3.1.2.6, OIDC Federation, OAuth 2.0 step-up). */
public final class OIDCError {

	public static final ErrorObject INTERACTION_REQUIRED = new ErrorObject("interaction_required", "User interaction required", HTTPResponse.SC_BAD_REQUEST);

	public static final ErrorObject LOGIN_REQUIRED = new ErrorObject("login_required", "Login required", HTTPResponse.SC_BAD_REQUEST);

	public static final ErrorObject ACCOUNT_SELECTION_REQUIRED = new ErrorObject("account_selection_required", "Session selection required", HTTPResponse.SC_BAD_REQUEST);

	public static final ErrorObject CONSENT_REQUIRED = new ErrorObject("consent_required", "Consent required", HTTPResponse.SC_BAD_REQUEST);

	public static final ErrorObject UNMET_AUTHENTICATION_REQUIREMENTS = new ErrorObject("unmet_authentication_requirements", "Unmet authentication requirements", HTTPResponse.SC_BAD_REQUEST);

	public static final ErrorObject INVALID_REQUEST_URI = new ErrorObject("invalid_request_uri", "Invalid request URI", HTTPResponse.SC_BAD_REQUEST);

	public static final ErrorObject INVALID_REQUEST_OBJECT = new ErrorObject("invalid_request_object", "Invalid request JWT", HTTPResponse.SC_BAD_REQUEST);

	private OIDCError() {
	}
}
