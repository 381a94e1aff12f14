// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth;

import java.util.*;

import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;

/** Base of client authentications at the token and other endpoints. */
public abstract class ClientAuthentication {

	/** Form parameter names of client authentication. */
	public static final Set<String> PARAMETER_NAMES = Set.of("client_id", "client_secret", "client_assertion", "client_assertion_type");

	private final ClientAuthenticationMethod method;
	private final ClientID clientID;

	protected ClientAuthentication(final ClientAuthenticationMethod method, final ClientID clientID) {
		this.method = Objects.requireNonNull(method);
		this.clientID = Objects.requireNonNull(clientID);
	}

	public ClientAuthenticationMethod getMethod() { return method; }

	public ClientID getClientID() { return clientID; }

	/** Form parameters of the authentication, empty for header / TLS methods. */
	public Map<String, List<String>> toParameters() { return new HashMap<>(); }

	static ParseException invalid(final String message) {
		return new ParseException(message, OAuth2Error.INVALID_REQUEST.setDescription(message));
	}

	static ParseException invalidClient(final String message, final Throwable cause) {
		return new ParseException(message, OAuth2Error.INVALID_CLIENT.setDescription(message), cause);
	}

	/**
	 * Parses the client authentication of a request: client_secret_basic,
	 * client_secret_post, client_secret_jwt / private_key_jwt, or (with a
	 * client certificate and a client_id parameter) tls_client_auth.
	 * Returns null when the request has none (public client).
	 */
	public static ClientAuthentication parse(final HTTPRequest request) throws ParseException {
		String authz = request.getAuthorization();
		boolean basic = authz != null && authz.trim().regionMatches(true, 0, "Basic ", 0, 6);
		Map<String, List<String>> params = request.getMethod() == HTTPRequest.Method.POST || request.getMethod() == HTTPRequest.Method.PUT
			? request.getQueryParameters() : Collections.emptyMap();
		boolean jwt = params.containsKey("client_assertion") || params.containsKey("client_assertion_type");
		boolean post = params.containsKey("client_secret");
		int count = (basic ? 1 : 0) + (jwt ? 1 : 0) + (post ? 1 : 0);
		if (count > 1) throw invalid("Multiple client authentication methods found");
		if (basic) {
			ClientSecretBasic auth = ClientSecretBasic.parse(authz);
			String clientID = MultivaluedMapUtils.getFirstValue(params, "client_id");
			if (clientID != null && !clientID.equals(auth.getClientID().getValue()))
				throw invalidClient("Invalid client_secret_basic authentication: The client_id parameter doesn't match the Authorization header", null);
			return auth;
		}
		if (jwt) return JWTAuthentication.parse(params);
		if (post) return ClientSecretPost.parse(params);
		if (request.getClientX509Certificate() != null) {
			String clientID = MultivaluedMapUtils.getFirstValue(params.isEmpty() ? request.getQueryParameters() : params, "client_id");
			if (clientID != null && !clientID.isBlank())
				return new PKITLSClientAuthentication(new ClientID(clientID), request.getClientX509Certificate());
		}
		return null;
	}
}
