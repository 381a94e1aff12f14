// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

/** Base of token introspection responses. */
public abstract class TokenIntrospectionResponse implements Response {

	public TokenIntrospectionSuccessResponse toSuccessResponse() { return (TokenIntrospectionSuccessResponse) this; }

	public TokenIntrospectionErrorResponse toErrorResponse() { return (TokenIntrospectionErrorResponse) this; }
}
