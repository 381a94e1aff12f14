// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;
import java.util.*;

import net.minidev.json.JSONObject;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;

/** Authorisation success response (RFC 6749 section 4.1.2 / 4.2.2; RFC 9207 iss). */
public class AuthorizationSuccessResponse extends AuthorizationResponse implements SuccessResponse {

	private final AuthorizationCode code;
	private final AccessToken accessToken;

	public AuthorizationSuccessResponse(final URI redirectURI, final AuthorizationCode code, final AccessToken accessToken,
					    final State state, final Issuer issuer, final ResponseMode rm) {
		super(redirectURI, state, issuer, rm);
		this.code = code;
		this.accessToken = accessToken;
	}

	/** A JARM response. */
	public AuthorizationSuccessResponse(final URI redirectURI, final JWT jwtResponse, final ResponseMode rm) {
		super(redirectURI, jwtResponse, rm);
		this.code = null;
		this.accessToken = null;
	}

	@Override
	public boolean indicatesSuccess() { return true; }

	public AuthorizationCode getAuthorizationCode() { return code; }

	public AccessToken getAccessToken() { return accessToken; }

	/** True if the response returns tokens at the front channel (implicit / hybrid). */
	protected boolean hasFrontChannelTokens() { return accessToken != null; }

	@Override
	public ResponseMode impliedResponseMode() {
		ResponseMode rm = getResponseMode();
		if (rm != null && !ResponseMode.JWT.equals(rm)) return rm;
		boolean fragment = hasFrontChannelTokens();
		if (ResponseMode.JWT.equals(rm) || getJWTResponse() != null) return fragment ? ResponseMode.FRAGMENT_JWT : ResponseMode.QUERY_JWT;
		return fragment ? ResponseMode.FRAGMENT : ResponseMode.QUERY;
	}

	@Override
	protected Map<String, List<String>> toParametersUnwrapped() {
		Map<String, List<String>> p = new LinkedHashMap<>();
		if (code != null) p.put("code", new ArrayList<>(List.of(code.getValue())));
		if (accessToken != null) {
			JSONObject o = accessToken.toJSONObject();
			o.forEach((k, v) -> p.put(k, new ArrayList<>(List.of(String.valueOf(v)))));
		}
		if (getState() != null) p.put("state", new ArrayList<>(List.of(getState().getValue())));
		if (getIssuer() != null) p.put("iss", new ArrayList<>(List.of(getIssuer().getValue())));
		return p;
	}

	/**
	 * Unlike the SDK, which first looks for a JARM response parameter and, when one is present,
	 * builds the response from that JWT alone, this stub never reads response, so a JWT-wrapped
	 * redirect parses to a response with no code or token.
	 */
	public static AuthorizationSuccessResponse parse(final URI redirectURI, final Map<String, List<String>> params) throws ParseException {
		String v = first(params, "code");
		AuthorizationCode code = v != null ? new AuthorizationCode(v) : null;
		AccessToken at = null;
		if (first(params, "access_token") != null) {
			JSONObject o = new JSONObject();
			params.forEach((k, val) -> { if (val != null && !val.isEmpty()) o.put(k, val.get(0)); });
			at = AccessToken.parse(o);
		}
		v = first(params, "state");
		String iss = first(params, "iss");
		return new AuthorizationSuccessResponse(redirectURI, code, at, v != null ? new State(v) : null, iss != null ? new Issuer(iss) : null, null);
	}
}
