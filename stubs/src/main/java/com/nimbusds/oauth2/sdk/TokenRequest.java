// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;
import java.util.*;

import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.rar.AuthorizationDetail;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;

/** Token request (RFC 6749 section 3.2 and the grant extensions). */
public class TokenRequest extends AbstractRequest {

	private static final Set<String> REGISTERED = Set.of("grant_type", "code", "redirect_uri", "code_verifier", "refresh_token",
		"username", "password", "assertion", "auth_req_id", "subject_token", "subject_token_type", "actor_token", "actor_token_type",
		"requested_token_type", "audience", "scope", "resource", "authorization_details", "device_secret", "client_id", "client_secret",
		"client_assertion", "client_assertion_type");

	private final ClientAuthentication clientAuth;
	private final ClientID clientID;
	private final AuthorizationGrant grant;
	private final Scope scope;
	private final List<AuthorizationDetail> authorizationDetails;
	private final List<URI> resources;
	private final DeviceSecret deviceSecret;
	private final Map<String, List<String>> customParams;

	public TokenRequest(final URI endpoint, final ClientAuthentication clientAuth, final ClientID clientID, final AuthorizationGrant grant,
			    final Scope scope, final List<AuthorizationDetail> authorizationDetails, final List<URI> resources,
			    final DeviceSecret deviceSecret, final Map<String, List<String>> customParams) {
		super(endpoint);
		this.clientAuth = clientAuth;
		this.clientID = clientAuth != null ? clientAuth.getClientID() : clientID;
		this.grant = Objects.requireNonNull(grant);
		this.scope = scope;
		this.authorizationDetails = authorizationDetails;
		this.resources = resources;
		this.deviceSecret = deviceSecret;
		this.customParams = customParams != null ? customParams : Collections.emptyMap();
	}

	/** The client authentication, null for a public client. */
	public ClientAuthentication getClientAuthentication() { return clientAuth; }

	/** The client ID: of the authentication, else the client_id parameter; null if neither. */
	public ClientID getClientID() { return clientID; }

	public AuthorizationGrant getAuthorizationGrant() { return grant; }

	public Scope getScope() { return scope; }

	public List<AuthorizationDetail> getAuthorizationDetails() { return authorizationDetails; }

	public List<URI> getResources() { return resources; }

	public DeviceSecret getDeviceSecret() { return deviceSecret; }

	public Map<String, List<String>> getCustomParameters() { return customParams; }

	public String getCustomParameter(final String name) { List<String> v = customParams.get(name); return v != null && !v.isEmpty() ? v.get(0) : null; }

	/** Parses a token request: form POST, client authentication, grant and extension parameters. */
	public static TokenRequest parse(final HTTPRequest request) throws ParseException {
		ensureFormPost(request);
		Map<String, List<String>> params = request.getQueryParameters();
		if (params.isEmpty()) throw invalidRequest("Missing form parameters");
		for (Map.Entry<String, List<String>> en : params.entrySet()) {
			if (REGISTERED.contains(en.getKey()) && !"resource".equals(en.getKey()) && !"audience".equals(en.getKey()) && en.getValue().size() > 1)
				throw invalidRequest("Parameter " + en.getKey() + " must not be repeated");
		}
		ClientAuthentication clientAuth = ClientAuthentication.parse(request);
		AuthorizationGrant grant = AuthorizationGrant.parse(params);
		ClientID clientID = null;
		if (clientAuth == null) {
			String id = getFirst(params, "client_id");
			if (id != null) clientID = new ClientID(id);
			else if (grant.getType().requiresClientID()) throw invalidRequest("Missing required client_id parameter");
		}
		String scope = params.containsKey("scope") ? getFirst(params, "scope") : null;
		String rar = getFirst(params, "authorization_details");
		String ds = getFirst(params, "device_secret");
		Map<String, List<String>> custom = new LinkedHashMap<>();
		params.forEach((k, v) -> { if (!REGISTERED.contains(k)) custom.put(k, v); });
		return new TokenRequest(request.getURI(), clientAuth, clientID, grant, scope != null ? Scope.parse(scope) : null,
			rar != null ? AuthorizationDetail.parseList(rar) : null, parseResources(params),
			ds != null ? new DeviceSecret(ds) : null, custom);
	}
}
