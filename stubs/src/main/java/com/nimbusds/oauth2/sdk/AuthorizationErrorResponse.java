// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;
import java.util.*;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;

/** Authorisation error response (RFC 6749 section 4.1.2.1; RFC 9207 iss). */
public class AuthorizationErrorResponse extends AuthorizationResponse implements ErrorResponse {

	private final ErrorObject error;

	public AuthorizationErrorResponse(final URI redirectURI, final ErrorObject error, final State state, final Issuer issuer, final ResponseMode rm) {
		super(redirectURI, state, issuer, rm);
		this.error = Objects.requireNonNull(error);
	}

	/** A JARM error response. */
	public AuthorizationErrorResponse(final URI redirectURI, final JWT jwtResponse, final ResponseMode rm) {
		super(redirectURI, jwtResponse, rm);
		this.error = null;
	}

	@Override
	public boolean indicatesSuccess() { return false; }

	@Override
	public ErrorObject getErrorObject() { return error; }

	@Override
	public ResponseMode impliedResponseMode() {
		ResponseMode rm = getResponseMode();
		if (rm == null) return getJWTResponse() != null ? ResponseMode.QUERY_JWT : ResponseMode.QUERY;
		return ResponseMode.JWT.equals(rm) ? ResponseMode.QUERY_JWT : rm;
	}

	@Override
	protected Map<String, List<String>> toParametersUnwrapped() {
		Map<String, List<String>> p = new LinkedHashMap<>();
		error.toParameters().forEach((k, v) -> p.put(k, new ArrayList<>(v)));
		if (getState() != null) p.put("state", new ArrayList<>(List.of(getState().getValue())));
		if (getIssuer() != null) p.put("iss", new ArrayList<>(List.of(getIssuer().getValue())));
		return p;
	}

	public static AuthorizationErrorResponse parse(final URI redirectURI, final Map<String, List<String>> params) throws ParseException {
		if (first(params, "error") == null) throw new ParseException("Missing error code");
		ErrorObject error = ErrorObject.parse(params);
		String state = first(params, "state");
		String iss = first(params, "iss");
		return new AuthorizationErrorResponse(redirectURI, error, state != null ? new State(state) : null, iss != null ? new Issuer(iss) : null, null);
	}
}
