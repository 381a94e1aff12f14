// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

/** Base of pushed authorisation responses. */
public abstract class PushedAuthorizationResponse implements Response {

	public PushedAuthorizationSuccessResponse toSuccessResponse() { return (PushedAuthorizationSuccessResponse) this; }

	public PushedAuthorizationErrorResponse toErrorResponse() { return (PushedAuthorizationErrorResponse) this; }
}
