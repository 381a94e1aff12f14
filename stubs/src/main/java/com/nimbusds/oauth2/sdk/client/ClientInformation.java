// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.client;

import java.net.URI;
import java.util.*;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

/** Client information: registered ID, metadata and credentials (RFC 7591 section 3.2.1, RFC 7592). */
public class ClientInformation {

	private static final Set<String> REGISTERED = Set.of("client_id", "client_id_issued_at", "client_secret", "client_secret_expires_at",
		"registration_client_uri", "registration_access_token");

	private final ClientID id;
	private final Date issueDate;
	private final ClientMetadata metadata;
	private final Secret secret;
	private final URI registrationURI;
	private final BearerAccessToken accessToken;

	public ClientInformation(final ClientID id, final Date issueDate, final ClientMetadata metadata, final Secret secret) {
		this(id, issueDate, metadata, secret, null, null);
	}

	public ClientInformation(final ClientID id, final Date issueDate, final ClientMetadata metadata, final Secret secret,
				 final URI registrationURI, final BearerAccessToken accessToken) {
		this.id = Objects.requireNonNull(id, "The client ID must not be null");
		this.metadata = Objects.requireNonNull(metadata, "The client metadata must not be null");
		this.issueDate = issueDate;
		this.secret = secret;
		this.registrationURI = registrationURI;
		this.accessToken = accessToken;
	}

	/** The names of the client information members (without the metadata). */
	public static Set<String> getRegisteredParameterNames() {
		Set<String> s = new HashSet<>(REGISTERED);
		s.addAll(ClientMetadata.getRegisteredParameterNames());
		return Collections.unmodifiableSet(s);
	}

	public ClientID getID() { return id; }

	public Date getIDIssueDate() { return issueDate; }

	public ClientMetadata getMetadata() { return metadata; }

	public Secret getSecret() { return secret; }

	public URI getRegistrationURI() { return registrationURI; }

	public BearerAccessToken getRegistrationAccessToken() { return accessToken; }

	/** Public if the auth method is none, confidential otherwise. */
	public ClientType inferClientType() {
		return ClientAuthenticationMethod.NONE.equals(metadata.getTokenEndpointAuthMethod()) || (secret == null && metadata.getJWKSet() == null
			&& metadata.getJWKSetURI() == null && metadata.getTokenEndpointAuthMethod() == null) ? ClientType.PUBLIC : ClientType.CONFIDENTIAL;
	}

	public JSONObject toJSONObject() {
		JSONObject o = metadata.toJSONObject();
		o.put("client_id", id.getValue());
		if (issueDate != null) o.put("client_id_issued_at", issueDate.getTime() / 1000L);
		if (secret != null) {
			o.put("client_secret", secret.getValue());
			o.put("client_secret_expires_at", secret.getExpirationDate() != null ? secret.getExpirationDate().getTime() / 1000L : 0L);
		}
		if (registrationURI != null) o.put("registration_client_uri", registrationURI.toString());
		if (accessToken != null) o.put("registration_access_token", accessToken.getValue());
		return o;
	}

	/** The credential members of a client information JSON object, as parsed by subclasses too. */
	protected static Object[] parseCredentials(final JSONObject o) throws ParseException {
		ClientID id = new ClientID(JSONObjectUtils.getNonBlankString(o, "client_id"));
		Date issueDate = o.containsKey("client_id_issued_at") ? new Date(JSONObjectUtils.getLong(o, "client_id_issued_at") * 1000L) : null;
		Secret secret = null;
		String s = JSONObjectUtils.getString(o, "client_secret", null);
		if (s != null) {
			long exp = JSONObjectUtils.getLong(o, "client_secret_expires_at", 0L);
			secret = new Secret(s, exp > 0 ? new Date(exp * 1000L) : null);
		}
		URI regURI = JSONObjectUtils.getURI(o, "registration_client_uri", null);
		s = JSONObjectUtils.getString(o, "registration_access_token", null);
		return new Object[] { id, issueDate, secret, regURI, s != null ? new BearerAccessToken(s) : null };
	}

	public static ClientInformation parse(final JSONObject o) throws ParseException {
		Object[] c = parseCredentials(o);
		JSONObject md = new JSONObject(o);
		md.keySet().removeAll(REGISTERED);
		return new ClientInformation((ClientID) c[0], (Date) c[1], ClientMetadata.parse(md), (Secret) c[2], (URI) c[3], (BearerAccessToken) c[4]);
	}
}
