// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.rp;

import java.net.URI;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ProtectedResourceRequest;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

/** OpenID Connect client update request: PUT of the client_id and the new metadata to the client configuration URI (RFC 7592 2.2). */
public class OIDCClientUpdateRequest extends ProtectedResourceRequest {

	private final ClientID clientID;

	private final OIDCClientMetadata metadata;

	public OIDCClientUpdateRequest(final URI uri, final ClientID clientID, final BearerAccessToken accessToken, final OIDCClientMetadata metadata) {
		super(uri, accessToken);
		this.clientID = clientID;
		this.metadata = metadata;
	}

	public ClientID getClientID() {
		return clientID;
	}

	public OIDCClientMetadata getOIDCClientMetadata() {
		return metadata;
	}

	public static OIDCClientUpdateRequest parse(final HTTPRequest httpRequest) throws ParseException {
		httpRequest.ensureMethod(HTTPRequest.Method.PUT);
		String authz = httpRequest.getAuthorization();
		// A missing Authorization header gives a null token here, unlike the SDK, whose update
		// request requires the bearer token.
		BearerAccessToken token = authz != null ? BearerAccessToken.parse(authz) : null;
		JSONObject json = OIDCClientRegistrationRequest.parseJSONBody(httpRequest);
		Object id = json.get("client_id");
		if (!(id instanceof String) || ((String) id).isBlank()) {
			throw new ParseException("Missing client_id", RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": Missing client_id"));
		}
		JSONObject md = new JSONObject(json);
		// client_secret is dropped; the SDK keeps it as the request's secret.
		for (String n: new String[]{"client_id", "client_secret", "client_id_issued_at", "client_secret_expires_at", "registration_access_token", "registration_client_uri"}) {
			md.remove(n);
		}
		return new OIDCClientUpdateRequest(httpRequest.getURI(), new ClientID((String) id), token, OIDCClientMetadata.parse(md));
	}
}
