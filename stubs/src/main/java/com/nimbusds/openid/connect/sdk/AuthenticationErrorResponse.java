// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import java.net.URI;

import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;

/** OpenID Connect authentication error response (OIDC Core 3.1.2.6). */
public class AuthenticationErrorResponse extends AuthorizationErrorResponse implements AuthenticationResponse {

	public AuthenticationErrorResponse(final URI redirectURI, final ErrorObject error, final State state, final Issuer issuer, final ResponseMode rm) {
		super(redirectURI, error, state, issuer, rm);
	}

	@Override
	public AuthenticationSuccessResponse toSuccessResponse() {
		throw new ClassCastException("Not a success response");
	}

	@Override
	public AuthenticationErrorResponse toErrorResponse() {
		return this;
	}
}
