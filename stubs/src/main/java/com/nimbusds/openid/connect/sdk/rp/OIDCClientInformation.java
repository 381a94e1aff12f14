// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.rp;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

/** OpenID Connect client information: ID, credentials and OpenID client metadata (OIDC Registration 3.2). */
public class OIDCClientInformation extends ClientInformation {

	private static final Set<String> CREDENTIAL_NAMES = Set.of("client_id", "client_id_issued_at", "client_secret",
		"client_secret_expires_at", "registration_client_uri", "registration_access_token");

	public OIDCClientInformation(final ClientID id, final OIDCClientMetadata metadata) {
		this(id, null, metadata, null);
	}

	public OIDCClientInformation(final ClientID id, final Date issueDate, final OIDCClientMetadata metadata, final Secret secret) {
		this(id, issueDate, metadata, secret, null, null);
	}

	public OIDCClientInformation(final ClientID id, final Date issueDate, final OIDCClientMetadata metadata, final Secret secret,
				     final URI registrationURI, final BearerAccessToken accessToken) {
		super(id, issueDate, metadata, secret, registrationURI, accessToken);
	}

	/**
	 * The names of the client information and metadata parameters that
	 * are stored as such. The dpop_bound_access_tokens flag is kept among
	 * the other metadata.
	 */
	public static Set<String> getRegisteredParameterNames() {
		Set<String> s = new LinkedHashSet<>(CREDENTIAL_NAMES);
		s.addAll(OIDCClientMetadata.getRegisteredParameterNames());
		s.remove("dpop_bound_access_tokens");
		return Collections.unmodifiableSet(s);
	}

	@Override
	public OIDCClientMetadata getMetadata() {
		return (OIDCClientMetadata) super.getMetadata();
	}

	public OIDCClientMetadata getOIDCMetadata() {
		return getMetadata();
	}

	/** Parses OpenID Connect client information. */
	public static OIDCClientInformation parse(final JSONObject json) throws ParseException {
		Object[] c = parseCredentials(json);
		JSONObject md = new JSONObject(json);
		md.keySet().removeAll(CREDENTIAL_NAMES);
		return new OIDCClientInformation((ClientID) c[0], (Date) c[1], OIDCClientMetadata.parse(md), (Secret) c[2], (URI) c[3], (BearerAccessToken) c[4]);
	}
}
