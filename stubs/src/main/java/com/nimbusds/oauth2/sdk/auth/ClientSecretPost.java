// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth;

import java.util.*;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;

/** client_secret_post: client ID and secret as form parameters (RFC 6749 section 2.3.1). */
public final class ClientSecretPost extends PlainClientSecret {

	public ClientSecretPost(final ClientID clientID, final Secret secret) { super(ClientAuthenticationMethod.CLIENT_SECRET_POST, clientID, secret); }

	@Override
	public Map<String, List<String>> toParameters() {
		Map<String, List<String>> p = new HashMap<>();
		p.put("client_id", Collections.singletonList(getClientID().getValue()));
		p.put("client_secret", Collections.singletonList(getClientSecret().getValue()));
		return p;
	}

	public static ClientSecretPost parse(final Map<String, List<String>> params) throws ParseException {
		String id = MultivaluedMapUtils.getFirstValue(params, "client_id");
		String secret = MultivaluedMapUtils.getFirstValue(params, "client_secret");
		if (id == null || id.isBlank()) throw ClientAuthentication.invalid("Malformed client secret post authentication: Missing client_id parameter");
		if (secret == null) throw ClientAuthentication.invalid("Malformed client secret post authentication: Missing client_secret parameter");
		return new ClientSecretPost(new ClientID(id), new Secret(secret));
	}
}
