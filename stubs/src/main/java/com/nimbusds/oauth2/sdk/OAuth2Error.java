// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/** Standard OAuth 2.0 errors (RFC 6749, 9101, 9126, 9396, 9449, OpenID Federation). */
public final class OAuth2Error {

	public static final ErrorObject INVALID_REQUEST = new ErrorObject("invalid_request", "Invalid request", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject UNAUTHORIZED_CLIENT = new ErrorObject("unauthorized_client", "Unauthorized client", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject ACCESS_DENIED = new ErrorObject("access_denied", "Access denied by resource owner or authorization server", HTTPResponse.SC_FORBIDDEN);
	public static final ErrorObject UNSUPPORTED_RESPONSE_TYPE = new ErrorObject("unsupported_response_type", "Unsupported response type", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject INVALID_SCOPE = new ErrorObject("invalid_scope", "Invalid, unknown or malformed scope", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject SERVER_ERROR = new ErrorObject("server_error", "Unexpected server error", HTTPResponse.SC_SERVER_ERROR);
	public static final ErrorObject TEMPORARILY_UNAVAILABLE = new ErrorObject("temporarily_unavailable", "The authorization server is temporarily unavailable", HTTPResponse.SC_SERVICE_UNAVAILABLE);
	public static final ErrorObject INVALID_CLIENT = new ErrorObject("invalid_client", "Client authentication failed", HTTPResponse.SC_UNAUTHORIZED);
	public static final ErrorObject INVALID_GRANT = new ErrorObject("invalid_grant", "Invalid grant", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject UNSUPPORTED_GRANT_TYPE = new ErrorObject("unsupported_grant_type", "Unsupported grant type", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject INVALID_REQUEST_URI = new ErrorObject("invalid_request_uri", "Invalid request URI", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject INVALID_REQUEST_OBJECT = new ErrorObject("invalid_request_object", "Invalid request JWT", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject REQUEST_NOT_SUPPORTED = new ErrorObject("request_not_supported", "Request parameter not supported", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject REQUEST_URI_NOT_SUPPORTED = new ErrorObject("request_uri_not_supported", "Request URI parameter not supported", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject INVALID_AUTHORIZATION_DETAILS = new ErrorObject("invalid_authorization_details", "Invalid authorization details", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject INVALID_DPOP_PROOF = new ErrorObject("invalid_dpop_proof", "Invalid DPoP proof", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject INVALID_RESOURCE = new ErrorObject("invalid_target", "Invalid or unacceptable resource", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject MISSING_TRUST_ANCHOR = new ErrorObject("missing_trust_anchor", "No trusted trust anchor could be found", HTTPResponse.SC_BAD_REQUEST);
	public static final ErrorObject VALIDATION_FAILED = new ErrorObject("validation_failed", "Validation failed", HTTPResponse.SC_BAD_REQUEST);

	private OAuth2Error() { }
}
