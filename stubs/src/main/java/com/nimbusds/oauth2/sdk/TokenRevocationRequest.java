// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;
import java.util.*;

import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.Token;

/** Token revocation request (RFC 7009 section 2.1); public clients identify with client_id. */
public class TokenRevocationRequest extends AbstractRequest {

	private final Token token;
	private final ClientAuthentication clientAuth;
	private final ClientID clientID;

	public TokenRevocationRequest(final URI endpoint, final ClientAuthentication clientAuth, final ClientID clientID, final Token token) {
		super(endpoint);
		this.token = Objects.requireNonNull(token);
		this.clientAuth = clientAuth;
		this.clientID = clientAuth != null ? clientAuth.getClientID() : clientID;
	}

	/** The token: a TypelessAccessToken / RefreshToken / DeviceSecretToken per the token_type_hint, else a TypelessToken. */
	public Token getToken() { return token; }

	public ClientAuthentication getClientAuthentication() { return clientAuth; }

	public ClientID getClientID() { return clientID; }

	public static TokenRevocationRequest parse(final HTTPRequest request) throws ParseException {
		ensureFormPost(request);
		Map<String, List<String>> params = request.getQueryParameters();
		String token = getFirst(params, "token");
		if (token == null) throw invalidRequest("Missing required token parameter");
		ClientAuthentication clientAuth = ClientAuthentication.parse(request);
		ClientID clientID = null;
		if (clientAuth == null) {
			String id = getFirst(params, "client_id");
			if (id == null) throw new ParseException("Invalid token revocation request: No client authentication or client_id parameter found",
				OAuth2Error.INVALID_REQUEST.setDescription("Missing client authentication or client_id"));
			clientID = new ClientID(id);
		}
		return new TokenRevocationRequest(request.getURI(), clientAuth, clientID, TokenIntrospectionRequest.toToken(token, getFirst(params, "token_type_hint")));
	}
}
