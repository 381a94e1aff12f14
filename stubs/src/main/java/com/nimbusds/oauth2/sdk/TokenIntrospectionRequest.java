// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;
import java.util.*;

import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.token.*;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecretToken;

/** Token introspection request (RFC 7662 section 2.1); the caller authenticates as a client or with a bearer token. */
public class TokenIntrospectionRequest extends AbstractRequest {

	private final Token token;
	private final ClientAuthentication clientAuth;
	private final AccessToken clientAuthz;
	private final Map<String, List<String>> customParams;

	public TokenIntrospectionRequest(final URI endpoint, final Token token, final ClientAuthentication clientAuth,
					 final AccessToken clientAuthz, final Map<String, List<String>> customParams) {
		super(endpoint);
		this.token = Objects.requireNonNull(token);
		this.clientAuth = clientAuth;
		this.clientAuthz = clientAuthz;
		this.customParams = customParams != null ? customParams : Collections.emptyMap();
	}

	public Token getToken() { return token; }

	/** The client authentication, null if none. */
	public ClientAuthentication getClientAuthentication() { return clientAuth; }

	/** The bearer access token authorising the request, null if none. */
	public AccessToken getClientAuthorization() { return clientAuthz; }

	public Map<String, List<String>> getCustomParameters() { return customParams; }

	static Token toToken(final String value, final String hint) {
		if ("access_token".equals(hint)) return new TypelessAccessToken(value);
		if ("refresh_token".equals(hint)) return new RefreshToken(value);
		if ("device_secret".equals(hint)) return new DeviceSecretToken(new DeviceSecret(value));
		return new TypelessToken(value);
	}

	public static TokenIntrospectionRequest parse(final HTTPRequest request) throws ParseException {
		ensureFormPost(request);
		Map<String, List<String>> params = request.getQueryParameters();
		String token = getFirst(params, "token");
		if (token == null) throw invalidRequest("Missing required token parameter");
		String hint = getFirst(params, "token_type_hint");
		ClientAuthentication clientAuth = ClientAuthentication.parse(request);
		AccessToken clientAuthz = null;
		String authz = request.getAuthorization();
		if (clientAuth == null && authz != null) {
			AccessTokenType type = AccessTokenParseUtils.determineAccessTokenTypeFromAuthorizationHeader(authz);
			if (AccessTokenType.DPOP.equals(type)) clientAuthz = DPoPAccessToken.parse(authz);
			else clientAuthz = BearerAccessToken.parse(authz);
		}
		Map<String, List<String>> custom = new LinkedHashMap<>(params);
		custom.keySet().removeAll(Set.of("token", "token_type_hint"));
		custom.keySet().removeAll(ClientAuthentication.PARAMETER_NAMES);
		return new TokenIntrospectionRequest(request.getURI(), toToken(token, hint), clientAuth, clientAuthz, custom);
	}
}
