// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.rp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.*;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.id.SectorID;

/**
 * OpenID Connect client metadata (OIDC Dynamic Client Registration 2,
 * RFC 7591 2, with the logout, mTLS, JAR, JARM, PAR and CIBA extensions).
 * The OpenID values are kept under their registration parameter names,
 * the OAuth 2.0 ones by the base class.
 */
public class OIDCClientMetadata extends ClientMetadata {

	/** The registered parameter names. */
	private static final Set<String> REGISTERED;

	static {
		Set<String> s = new LinkedHashSet<>(List.of(
		"application_type",
		"subject_type",
		"sector_identifier_uri",
		"id_token_signed_response_alg",
		"id_token_encrypted_response_alg",
		"id_token_encrypted_response_enc",
		"userinfo_signed_response_alg",
		"userinfo_encrypted_response_alg",
		"userinfo_encrypted_response_enc",
		"default_max_age",
		"require_auth_time",
		"default_acr_values",
		"initiate_login_uri",
		"post_logout_redirect_uris",
		"frontchannel_logout_uri",
		"frontchannel_logout_session_required",
		"backchannel_logout_uri",
		"backchannel_logout_session_required",
		"backchannel_authentication_request_signing_alg"));
		REGISTERED = Collections.unmodifiableSet(s);
	}

	/** Metadata values by parameter name. */
	private final Map<String, Object> values = new LinkedHashMap<>();

	/** Creates new empty client metadata. */
	public OIDCClientMetadata() {
	}

	/** Creates a copy of the given client metadata. */
	public OIDCClientMetadata(final OIDCClientMetadata other) {
		super(other);
		other.values.forEach((k, v) -> values.put(k, v instanceof Set ? new LinkedHashSet<>((Set<?>) v) : v instanceof List ? new ArrayList<>((List<?>) v) : v));
	}

	/** The names of the registered OAuth 2.0 and OpenID Connect client metadata parameters. */
	public static Set<String> getRegisteredParameterNames() {
		Set<String> s = new LinkedHashSet<>(ClientMetadata.getRegisteredParameterNames());
		s.addAll(REGISTERED);
		return Collections.unmodifiableSet(s);
	}

	private void put(final String name, final Object value) {
		if (value == null) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T get(final String name) {
		return (T) values.get(name);
	}

	private boolean flag(final String name) {
		return Boolean.TRUE.equals(values.get(name));
	}

	public ApplicationType getApplicationType() { return get("application_type"); }

	public void setApplicationType(final ApplicationType value) { put("application_type", value); }

	public SubjectType getSubjectType() { return get("subject_type"); }

	public void setSubjectType(final SubjectType value) { put("subject_type", value); }

	public URI getSectorIDURI() { return get("sector_identifier_uri"); }

	public void setSectorIDURI(final URI value) { put("sector_identifier_uri", value); }

	public JWSAlgorithm getIDTokenJWSAlg() { return get("id_token_signed_response_alg"); }

	public void setIDTokenJWSAlg(final JWSAlgorithm value) { put("id_token_signed_response_alg", value); }

	public JWEAlgorithm getIDTokenJWEAlg() { return get("id_token_encrypted_response_alg"); }

	public void setIDTokenJWEAlg(final JWEAlgorithm value) { put("id_token_encrypted_response_alg", value); }

	public EncryptionMethod getIDTokenJWEEnc() { return get("id_token_encrypted_response_enc"); }

	public void setIDTokenJWEEnc(final EncryptionMethod value) { put("id_token_encrypted_response_enc", value); }

	public JWSAlgorithm getUserInfoJWSAlg() { return get("userinfo_signed_response_alg"); }

	public void setUserInfoJWSAlg(final JWSAlgorithm value) { put("userinfo_signed_response_alg", value); }

	public JWEAlgorithm getUserInfoJWEAlg() { return get("userinfo_encrypted_response_alg"); }

	public void setUserInfoJWEAlg(final JWEAlgorithm value) { put("userinfo_encrypted_response_alg", value); }

	public EncryptionMethod getUserInfoJWEEnc() { return get("userinfo_encrypted_response_enc"); }

	public void setUserInfoJWEEnc(final EncryptionMethod value) { put("userinfo_encrypted_response_enc", value); }

	/** Returns the value, -1 if not set. */
	public int getDefaultMaxAge() {
		Integer v = get("default_max_age");
		return v != null ? v : -1;
	}

	/** Sets the value, negative to clear. */
	public void setDefaultMaxAge(final int value) { put("default_max_age", value >= 0 ? value : null); }

	public boolean requiresAuthTime() { return flag("require_auth_time"); }

	public void requiresAuthTime(final boolean value) { put("require_auth_time", value); }

	public List<ACR> getDefaultACRs() { return get("default_acr_values"); }

	public void setDefaultACRs(final List<ACR> value) { put("default_acr_values", value); }

	public URI getInitiateLoginURI() { return get("initiate_login_uri"); }

	public void setInitiateLoginURI(final URI value) { put("initiate_login_uri", value); }

	public Set<URI> getPostLogoutRedirectionURIs() { return get("post_logout_redirect_uris"); }

	public void setPostLogoutRedirectionURIs(final Set<URI> value) { put("post_logout_redirect_uris", value); }

	public URI getFrontChannelLogoutURI() { return get("frontchannel_logout_uri"); }

	public void setFrontChannelLogoutURI(final URI value) { put("frontchannel_logout_uri", value); }

	public boolean requiresFrontChannelLogoutSession() { return flag("frontchannel_logout_session_required"); }

	public void requiresFrontChannelLogoutSession(final boolean value) { put("frontchannel_logout_session_required", value); }

	public URI getBackChannelLogoutURI() { return get("backchannel_logout_uri"); }

	public void setBackChannelLogoutURI(final URI value) { put("backchannel_logout_uri", value); }

	public boolean requiresBackChannelLogoutSession() { return flag("backchannel_logout_session_required"); }

	public void requiresBackChannelLogoutSession(final boolean value) { put("backchannel_logout_session_required", value); }

	public JWSAlgorithm getBackChannelAuthRequestJWSAlg() { return get("backchannel_authentication_request_signing_alg"); }

	public void setBackChannelAuthRequestJWSAlg(final JWSAlgorithm value) { put("backchannel_authentication_request_signing_alg", value); }

	/**
	 * Resolves the sector ID for pairwise subjects (OIDC Core 8.1): the
	 * host of the sector identifier URI, else the single host of the
	 * redirection URIs.
	 */
	public SectorID resolveSectorID() {
		if (getSectorIDURI() != null) {
			return new SectorID(getSectorIDURI());
		}
		Set<URI> uris = getRedirectionURIs();
		if (uris == null || uris.isEmpty()) {
			throw new IllegalStateException("Couldn't resolve sector ID: Missing redirect_uris");
		}
		Set<String> hosts = new HashSet<>();
		for (URI u: uris) {
			if (u.getHost() == null) {
				throw new IllegalArgumentException("Couldn't resolve sector ID: Redirection URI without host: " + u);
			}
			hosts.add(u.getHost());
		}
		if (hosts.size() > 1) {
			throw new IllegalStateException("Couldn't resolve sector ID: Redirection URIs with multiple hosts require a sector_identifier_uri");
		}
		return new SectorID(hosts.iterator().next());
	}

	/**
	 * Applies the defaults of unset parameters: the OAuth 2.0 ones, web
	 * application, RS256 ID tokens, A128CBC-HS256 for JWE encryption
	 * algorithms without method (OIDC Registration 2).
	 */
	@Override
	public void applyDefaults() {
		super.applyDefaults();
		if (getApplicationType() == null) {
			setApplicationType(ApplicationType.getDefault());
		}
		if (getIDTokenJWSAlg() == null) {
			setIDTokenJWSAlg(JWSAlgorithm.RS256);
		}
		if (getIDTokenJWEAlg() != null && getIDTokenJWEEnc() == null) {
			setIDTokenJWEEnc(EncryptionMethod.A128CBC_HS256);
		}
		if (getUserInfoJWEAlg() != null && getUserInfoJWEEnc() == null) {
			setUserInfoJWEEnc(EncryptionMethod.A128CBC_HS256);
		}
		if (getRequestObjectJWEAlg() != null && getRequestObjectJWEEnc() == null) {
			setRequestObjectJWEEnc(EncryptionMethod.A128CBC_HS256);
		}
	}

	private static Object toJSON(final Object v) {
		if (v instanceof Collection) {
			JSONArray a = new JSONArray();
			((Collection<?>) v).forEach(e -> a.add(e instanceof ACR ? ((ACR) e).getValue() : e.toString()));
			return a;
		} else if (v instanceof Boolean || v instanceof Number || v instanceof String) {
			return v;
		}
		return v.toString();
	}

	/** Returns the metadata as JSON object, optionally with the custom fields. */
	@Override
	public JSONObject toJSONObject(final boolean includeCustomFields) {
		JSONObject o = super.toJSONObject(includeCustomFields);
		values.forEach((k, v) -> o.put(k, toJSON(v)));
		return o;
	}

	@Override
	public String toString() { return toJSONObject(true).toJSONString(); }

	// Parsing helpers, each throws a ParseException with invalid_client_metadata

	private static ParseException invalid(final String message) {
		return new ParseException(message, RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": " + message));
	}

	private static String str(final Object o, final String n) throws ParseException {
		if (!(o instanceof String)) {
			throw invalid("The " + n + " parameter must be a string");
		}
		return (String) o;
	}

	private static boolean bool(final Object o, final String n) throws ParseException {
		if (!(o instanceof Boolean)) {
			throw invalid("The " + n + " parameter must be a boolean");
		}
		return (Boolean) o;
	}

	private static int integer(final Object o, final String n) throws ParseException {
		if (!(o instanceof Number)) {
			throw invalid("The " + n + " parameter must be a number");
		}
		return ((Number) o).intValue();
	}

	private static URI uri(final Object o, final String n) throws ParseException {
		try {
			return new URI(str(o, n));
		} catch (URISyntaxException e) {
			throw invalid("Invalid " + n + " parameter: " + e.getMessage());
		}
	}

	private static List<String> strList(final Object o, final String n) throws ParseException {
		if (!(o instanceof List)) {
			throw invalid("The " + n + " parameter must be a JSON array");
		}
		List<String> out = new ArrayList<>();
		for (Object e: (List<?>) o) {
			out.add(str(e, n));
		}
		return out;
	}

	private static Set<URI> parseURIs(final Object o, final String n) throws ParseException {
		Set<URI> out = new LinkedHashSet<>();
		for (String s: strList(o, n)) {
			URI u;
			try {
				u = new URI(s);
			} catch (URISyntaxException e) {
				throw invalid("Invalid " + n + " parameter: " + e.getMessage());
			}
			out.add(u);
		}
		return out;
	}

	private static List<ACR> parseACRs(final Object o, final String n) throws ParseException {
		List<ACR> out = new ArrayList<>();
		for (String s: strList(o, n)) {
			out.add(new ACR(s));
		}
		return out;
	}

	/** Parses the value of a registered (non language-tagged) parameter. */
	private static Object parseValue(final String n, final Object o) throws ParseException {
		switch (n) {
			case "application_type": return ApplicationType.parse(str(o, n));
			case "subject_type": return SubjectType.parse(str(o, n));
			case "sector_identifier_uri": return uri(o, n);
			case "id_token_signed_response_alg": return JWSAlgorithm.parse(str(o, n));
			case "id_token_encrypted_response_alg": return JWEAlgorithm.parse(str(o, n));
			case "id_token_encrypted_response_enc": return EncryptionMethod.parse(str(o, n));
			case "userinfo_signed_response_alg": return JWSAlgorithm.parse(str(o, n));
			case "userinfo_encrypted_response_alg": return JWEAlgorithm.parse(str(o, n));
			case "userinfo_encrypted_response_enc": return EncryptionMethod.parse(str(o, n));
			case "default_max_age": return integer(o, n);
			case "require_auth_time": return bool(o, n);
			case "default_acr_values": return parseACRs(o, n);
			case "initiate_login_uri": return uri(o, n);
			case "post_logout_redirect_uris": return parseURIs(o, n);
			case "frontchannel_logout_uri": return uri(o, n);
			case "frontchannel_logout_session_required": return bool(o, n);
			case "backchannel_logout_uri": return uri(o, n);
			case "backchannel_logout_session_required": return bool(o, n);
			case "backchannel_authentication_request_signing_alg": return JWSAlgorithm.parse(str(o, n));
			default: return null;
		}
	}

	/**
	 * Parses client metadata. Unknown parameters become custom fields,
	 * null values of OpenID parameters are ignored.
	 */
	public static OIDCClientMetadata parse(final JSONObject json) throws ParseException {
		if (json == null) {
			throw invalid("Missing client metadata");
		}
		OIDCClientMetadata md = ClientMetadata.parse(json, new OIDCClientMetadata(), REGISTERED);
		for (String n: REGISTERED) {
			Object o = json.get(n);
			if (o != null) {
				md.put(n, parseValue(n, o));
			}
		}
		if (md.getIDTokenJWEEnc() != null && md.getIDTokenJWEAlg() == null) {
			throw invalid("The id_token_encrypted_response_enc parameter requires id_token_encrypted_response_alg");
		}
		if (md.getUserInfoJWEEnc() != null && md.getUserInfoJWEAlg() == null) {
			throw invalid("The userinfo_encrypted_response_enc parameter requires userinfo_encrypted_response_alg");
		}
		return md;
	}
}
