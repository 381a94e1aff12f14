// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;

/** OpenID Connect authentication success response (OIDC Core 3.1.2.5, 3.2.2.5, 3.3.2.5; Session Management 3). */
public class AuthenticationSuccessResponse extends AuthorizationSuccessResponse implements AuthenticationResponse {

	private final JWT idToken;

	private final State sessionState;

	public AuthenticationSuccessResponse(final URI redirectURI, final AuthorizationCode code, final JWT idToken, final AccessToken accessToken,
					     final State state, final State sessionState, final Issuer issuer, final ResponseMode rm) {
		super(redirectURI, code, accessToken, state, issuer, rm);
		this.idToken = idToken;
		this.sessionState = sessionState;
	}

	/** Creates a JARM response. */
	public AuthenticationSuccessResponse(final URI redirectURI, final JWT jwtResponse, final ResponseMode rm) {
		super(redirectURI, jwtResponse, rm);
		this.idToken = null;
		this.sessionState = null;
	}

	public JWT getIDToken() {
		return idToken;
	}

	@Override
	protected boolean hasFrontChannelTokens() {
		return idToken != null || super.hasFrontChannelTokens();
	}

	@Override
	protected Map<String, List<String>> toParametersUnwrapped() {
		Map<String, List<String>> p = super.toParametersUnwrapped();
		if (idToken != null) {
			p.put("id_token", new ArrayList<>(List.of(idToken.serialize())));
		}
		if (sessionState != null) {
			p.put("session_state", new ArrayList<>(List.of(sessionState.getValue())));
		}
		return p;
	}

	@Override
	public AuthenticationSuccessResponse toSuccessResponse() {
		return this;
	}

	@Override
	public AuthenticationErrorResponse toErrorResponse() {
		throw new ClassCastException("Not an error response");
	}
}
