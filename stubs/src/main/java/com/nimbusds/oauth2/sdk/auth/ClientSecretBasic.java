// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;

/** client_secret_basic: HTTP Basic with form-encoded client ID and secret (RFC 6749 section 2.3.1). */
public final class ClientSecretBasic extends PlainClientSecret {

	public ClientSecretBasic(final ClientID clientID, final Secret secret) { super(ClientAuthenticationMethod.CLIENT_SECRET_BASIC, clientID, secret); }

	public static ClientSecretBasic parse(final String header) throws ParseException {
		String[] parts = header.trim().split("\\s+", 2);
		if (parts.length != 2 || !"Basic".equalsIgnoreCase(parts[0])) throw ClientAuthentication.invalid("Malformed client secret basic authentication: Unexpected header value");
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(parts[1].trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw ClientAuthentication.invalidClient("Malformed client secret basic authentication: Invalid Base64 encoding", e);
		}
		int i = decoded.indexOf(':');
		if (i < 0) throw ClientAuthentication.invalidClient("Malformed client secret basic authentication: Missing credentials delimiter", null);
		try {
			String id = URLDecoder.decode(decoded.substring(0, i), StandardCharsets.UTF_8);
			String secret = URLDecoder.decode(decoded.substring(i + 1), StandardCharsets.UTF_8);
			if (id.isBlank()) throw ClientAuthentication.invalidClient("Malformed client secret basic authentication: Empty client ID", null);
			return new ClientSecretBasic(new ClientID(id), new Secret(secret));
		} catch (IllegalArgumentException e) {
			throw ClientAuthentication.invalidClient("Malformed client secret basic authentication: Invalid URL encoding", e);
		}
	}
}
