// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;
import java.util.*;

import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;

/**
 * Pushed authorisation request (RFC 9126 section 2.1). The wrapped
 * authorisation request keeps all form parameters, client authentication
 * ones included, as its parameters.
 */
public class PushedAuthorizationRequest extends AbstractRequest {

	private final ClientAuthentication clientAuth;
	private final AuthorizationRequest authzRequest;

	public PushedAuthorizationRequest(final URI endpoint, final ClientAuthentication clientAuth, final AuthorizationRequest authzRequest) {
		super(endpoint);
		this.clientAuth = clientAuth;
		this.authzRequest = Objects.requireNonNull(authzRequest);
		if (authzRequest.getRequestURI() != null) throw new IllegalArgumentException("Authorization request_uri parameter not allowed");
	}

	/** The client authentication, null for a public client. */
	public ClientAuthentication getClientAuthentication() { return clientAuth; }

	public AuthorizationRequest getAuthorizationRequest() { return authzRequest; }

	public static PushedAuthorizationRequest parse(final HTTPRequest request) throws ParseException {
		ensureFormPost(request);
		ClientAuthentication clientAuth = ClientAuthentication.parse(request);
		Map<String, List<String>> params = new LinkedHashMap<>(request.getQueryParameters());
		if (params.containsKey("request_uri")) throw invalidRequest("Authorization request_uri parameter not allowed");
		if (clientAuth != null) {
			String id = getFirst(params, "client_id");
			if (id == null) params.put("client_id", new ArrayList<>(List.of(clientAuth.getClientID().getValue())));
			else if (!id.equals(clientAuth.getClientID().getValue()))
				throw new ParseException("The client_id parameter doesn't match the authenticated client",
					OAuth2Error.INVALID_REQUEST.setDescription("Invalid request: The client_id parameter doesn't match the authenticated client"));
		}
		AuthorizationRequest authzRequest = AuthorizationRequest.parse(params);
		return new PushedAuthorizationRequest(request.getURI(), clientAuth, authzRequest);
	}
}
