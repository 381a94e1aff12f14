// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.client;

import java.net.URI;
import java.util.*;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.*;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.id.SoftwareID;
import com.nimbusds.oauth2.sdk.id.SoftwareVersion;

/**
 * OAuth 2.0 client metadata (RFC 7591 section 2, with JAR RFC 9101, JARM,
 * mTLS RFC 8705, DPoP RFC 9449 and PAR RFC 9126 members). A mutable bean;
 * unknown members are kept as custom fields. Language-tagged members map
 * a null tag to the untagged value.
 */
public class ClientMetadata {

	/**
	 * The SDK's own ClientMetadata also knows members that are missing from this set, such as
	 * software_statement, which it parses into a typed property. In this stub those members are
	 * not parsed: they stay in the custom fields, and toJSONObject writes them back unchanged.
	 */
	private static final Set<String> REGISTERED = Set.of("redirect_uris", "scope", "response_types", "grant_types",
		"token_endpoint_auth_method", "token_endpoint_auth_signing_alg", "jwks_uri", "jwks", "request_uris",
		"request_object_signing_alg", "request_object_encryption_alg", "request_object_encryption_enc",
		"authorization_signed_response_alg", "authorization_encrypted_response_alg", "authorization_encrypted_response_enc",
		"contacts", "client_name", "logo_uri", "client_uri", "policy_uri", "tos_uri", "software_id", "software_version",
		"tls_client_auth_subject_dn", "tls_client_auth_san_dns", "tls_client_auth_san_uri", "tls_client_auth_san_ip",
		"tls_client_auth_san_email", "tls_client_certificate_bound_access_tokens", "dpop_bound_access_tokens",
		"require_pushed_authorization_requests");

	private Set<URI> redirectURIs;
	private Scope scope;
	private Set<ResponseType> responseTypes;
	private Set<GrantType> grantTypes;
	private ClientAuthenticationMethod authMethod;
	private JWSAlgorithm authJWSAlg;
	private URI jwkSetURI;
	private JWKSet jwkSet;
	private Set<URI> requestObjectURIs;
	private JWSAlgorithm requestObjectJWSAlg;
	private JWEAlgorithm requestObjectJWEAlg;
	private EncryptionMethod requestObjectJWEEnc;
	private JWSAlgorithm authzJWSAlg;
	private JWEAlgorithm authzJWEAlg;
	private EncryptionMethod authzJWEEnc;
	private List<String> contacts;
	private final Map<LangTag, String> nameEntries = new LinkedHashMap<>();
	private final Map<LangTag, URI> logoURIEntries = new LinkedHashMap<>();
	private final Map<LangTag, URI> uriEntries = new LinkedHashMap<>();
	private final Map<LangTag, URI> policyURIEntries = new LinkedHashMap<>();
	private final Map<LangTag, URI> tosURIEntries = new LinkedHashMap<>();
	private SoftwareID softwareID;
	private SoftwareVersion softwareVersion;
	private String tlsSubjectDN, tlsSanDNS, tlsSanURI, tlsSanIP, tlsSanEmail;
	private boolean tlsBoundTokens;
	private boolean dpopBoundTokens;
	private boolean requirePAR;
	private JSONObject customFields = new JSONObject();

	public ClientMetadata() { }

	/** Copy constructor (shallow for collections of immutable values). */
	public ClientMetadata(final ClientMetadata m) {
		redirectURIs = copy(m.redirectURIs);
		scope = m.scope != null ? new Scope(m.scope) : null;
		responseTypes = copy(m.responseTypes);
		grantTypes = copy(m.grantTypes);
		authMethod = m.authMethod;
		authJWSAlg = m.authJWSAlg;
		jwkSetURI = m.jwkSetURI;
		jwkSet = m.jwkSet;
		requestObjectURIs = copy(m.requestObjectURIs);
		requestObjectJWSAlg = m.requestObjectJWSAlg;
		requestObjectJWEAlg = m.requestObjectJWEAlg;
		requestObjectJWEEnc = m.requestObjectJWEEnc;
		authzJWSAlg = m.authzJWSAlg;
		authzJWEAlg = m.authzJWEAlg;
		authzJWEEnc = m.authzJWEEnc;
		contacts = m.contacts != null ? new ArrayList<>(m.contacts) : null;
		nameEntries.putAll(m.getNameEntries());
		logoURIEntries.putAll(m.getLogoURIEntries());
		uriEntries.putAll(m.getURIEntries());
		policyURIEntries.putAll(m.getPolicyURIEntries());
		tosURIEntries.putAll(m.getTermsOfServiceURIEntries());
		softwareID = m.softwareID;
		softwareVersion = m.softwareVersion;
		tlsSubjectDN = m.tlsSubjectDN;
		tlsSanDNS = m.tlsSanDNS;
		tlsSanURI = m.tlsSanURI;
		tlsSanIP = m.tlsSanIP;
		tlsSanEmail = m.tlsSanEmail;
		tlsBoundTokens = m.tlsBoundTokens;
		dpopBoundTokens = m.dpopBoundTokens;
		requirePAR = m.requirePAR;
		customFields = new JSONObject(m.customFields);
	}

	private static <T> Set<T> copy(final Set<T> s) { return s != null ? new LinkedHashSet<>(s) : null; }

	/** The names of the members this class knows. */
	public static Set<String> getRegisteredParameterNames() { return REGISTERED; }

	public Set<URI> getRedirectionURIs() { return redirectURIs; }

	/** The redirection URI if exactly one is registered, else null. */
	public URI getRedirectionURI() { return redirectURIs != null && redirectURIs.size() == 1 ? redirectURIs.iterator().next() : null; }

	public Set<String> getRedirectionURIStrings() {
		if (redirectURIs == null) return null;
		Set<String> out = new LinkedHashSet<>();
		redirectURIs.forEach(u -> out.add(u.toString()));
		return out;
	}

	/** Sets the redirection URIs; a URI with a fragment is rejected (RFC 6749 section 3.1.2). */
	public void setRedirectionURIs(final Set<URI> uris) {
		if (uris != null) for (URI u : uris) {
			if (u == null) throw new IllegalArgumentException("The redirect_uri must not be null");
			if (u.getRawFragment() != null) throw new IllegalArgumentException("The redirect_uri must not contain a fragment");
		}
		redirectURIs = uris != null ? Collections.unmodifiableSet(new LinkedHashSet<>(uris)) : null;
	}

	public void setRedirectionURI(final URI uri) { setRedirectionURIs(uri != null ? Collections.singleton(uri) : null); }

	public Scope getScope() { return scope; }

	public void setScope(final Scope scope) { this.scope = scope; }

	public Set<ResponseType> getResponseTypes() { return responseTypes; }

	public void setResponseTypes(final Set<ResponseType> rts) { responseTypes = rts; }

	public Set<GrantType> getGrantTypes() { return grantTypes; }

	public void setGrantTypes(final Set<GrantType> gts) { grantTypes = gts; }

	public ClientAuthenticationMethod getTokenEndpointAuthMethod() { return authMethod; }

	public void setTokenEndpointAuthMethod(final ClientAuthenticationMethod m) { authMethod = m; }

	public JWSAlgorithm getTokenEndpointAuthJWSAlg() { return authJWSAlg; }

	public void setTokenEndpointAuthJWSAlg(final JWSAlgorithm alg) { authJWSAlg = alg; }

	public URI getJWKSetURI() { return jwkSetURI; }

	public void setJWKSetURI(final URI uri) { jwkSetURI = uri; }

	public JWKSet getJWKSet() { return jwkSet; }

	public void setJWKSet(final JWKSet jwkSet) { this.jwkSet = jwkSet; }

	public Set<URI> getRequestObjectURIs() { return requestObjectURIs; }

	public void setRequestObjectURIs(final Set<URI> uris) { requestObjectURIs = uris; }

	public JWSAlgorithm getRequestObjectJWSAlg() { return requestObjectJWSAlg; }

	public void setRequestObjectJWSAlg(final JWSAlgorithm alg) { requestObjectJWSAlg = alg; }

	public JWEAlgorithm getRequestObjectJWEAlg() { return requestObjectJWEAlg; }

	public void setRequestObjectJWEAlg(final JWEAlgorithm alg) { requestObjectJWEAlg = alg; }

	public EncryptionMethod getRequestObjectJWEEnc() { return requestObjectJWEEnc; }

	public void setRequestObjectJWEEnc(final EncryptionMethod enc) { requestObjectJWEEnc = enc; }

	public JWSAlgorithm getAuthorizationJWSAlg() { return authzJWSAlg; }

	public void setAuthorizationJWSAlg(final JWSAlgorithm alg) { authzJWSAlg = alg; }

	public JWEAlgorithm getAuthorizationJWEAlg() { return authzJWEAlg; }

	public void setAuthorizationJWEAlg(final JWEAlgorithm alg) { authzJWEAlg = alg; }

	public EncryptionMethod getAuthorizationJWEEnc() { return authzJWEEnc; }

	public void setAuthorizationJWEEnc(final EncryptionMethod enc) { authzJWEEnc = enc; }

	public List<String> getEmailContacts() { return contacts; }

	public void setEmailContacts(final List<String> contacts) { this.contacts = contacts; }

	private static <V> void setEntry(final Map<LangTag, V> map, final V value, final LangTag tag) {
		if (value == null) map.remove(tag); else map.put(tag, value);
	}

	private static <V> V untagged(final Map<LangTag, V> map) { return map.get(null); }

	public String getName() { return untagged(nameEntries); }

	public String getName(final LangTag tag) { return nameEntries.get(tag); }

	public Map<LangTag, String> getNameEntries() { return nameEntries; }

	public void setName(final String name) { setEntry(nameEntries, name, null); }

	public void setName(final String name, final LangTag tag) { setEntry(nameEntries, name, tag); }

	public Map<LangTag, URI> getLogoURIEntries() { return logoURIEntries; }

	public void setLogoURI(final URI uri) { setEntry(logoURIEntries, uri, null); }

	public void setLogoURI(final URI uri, final LangTag tag) { setEntry(logoURIEntries, uri, tag); }

	public URI getURI() { return untagged(uriEntries); }

	public Map<LangTag, URI> getURIEntries() { return uriEntries; }

	public void setURI(final URI uri) { setEntry(uriEntries, uri, null); }

	public void setURI(final URI uri, final LangTag tag) { setEntry(uriEntries, uri, tag); }

	public Map<LangTag, URI> getPolicyURIEntries() { return policyURIEntries; }

	public void setPolicyURI(final URI uri) { setEntry(policyURIEntries, uri, null); }

	public void setPolicyURI(final URI uri, final LangTag tag) { setEntry(policyURIEntries, uri, tag); }

	public Map<LangTag, URI> getTermsOfServiceURIEntries() { return tosURIEntries; }

	public void setTermsOfServiceURI(final URI uri) { setEntry(tosURIEntries, uri, null); }

	public void setTermsOfServiceURI(final URI uri, final LangTag tag) { setEntry(tosURIEntries, uri, tag); }

	public SoftwareID getSoftwareID() { return softwareID; }

	public void setSoftwareID(final SoftwareID id) { softwareID = id; }

	public SoftwareVersion getSoftwareVersion() { return softwareVersion; }

	public void setSoftwareVersion(final SoftwareVersion v) { softwareVersion = v; }

	public String getTLSClientAuthSubjectDN() { return tlsSubjectDN; }

	public void setTLSClientAuthSubjectDN(final String dn) { tlsSubjectDN = dn; }

	public String getTLSClientAuthSanDNS() { return tlsSanDNS; }

	public void setTLSClientAuthSanDNS(final String v) { tlsSanDNS = v; }

	public String getTLSClientAuthSanURI() { return tlsSanURI; }

	public void setTLSClientAuthSanURI(final String v) { tlsSanURI = v; }

	public String getTLSClientAuthSanIP() { return tlsSanIP; }

	public void setTLSClientAuthSanIP(final String v) { tlsSanIP = v; }

	public String getTLSClientAuthSanEmail() { return tlsSanEmail; }

	public void setTLSClientAuthSanEmail(final String v) { tlsSanEmail = v; }

	public boolean getTLSClientCertificateBoundAccessTokens() { return tlsBoundTokens; }

	public void setTLSClientCertificateBoundAccessTokens(final boolean b) { tlsBoundTokens = b; }

	public void setMutualTLSSenderConstrainedAccessTokens(final boolean b) { tlsBoundTokens = b; }

	public boolean getDPoPBoundAccessTokens() { return dpopBoundTokens; }

	public void setDPoPBoundAccessTokens(final boolean b) { dpopBoundTokens = b; }

	public boolean requiresPushedAuthorizationRequests() { return requirePAR; }

	public void requiresPushedAuthorizationRequests(final boolean b) { requirePAR = b; }

	public Object getCustomField(final String name) { return customFields.get(name); }

	public JSONObject getCustomFields() { return customFields; }

	/** Sets (or with a null value removes) a custom field. */
	public void setCustomField(final String name, final Object value) {
		if (value == null) customFields.remove(name); else customFields.put(name, value);
	}

	public void setCustomFields(final JSONObject fields) { customFields = fields != null ? fields : new JSONObject(); }

	/**
	 * Applies the RFC 7591 defaults: response type code, grant type
	 * authorization_code, auth method client_secret_basic (none for an
	 * implicit-only client); JARM encryption defaults to A128CBC-HS256.
	 */
	public void applyDefaults() {
		if (responseTypes == null) responseTypes = new LinkedHashSet<>(Collections.singleton(ResponseType.CODE));
		if (grantTypes == null) grantTypes = new LinkedHashSet<>(Collections.singleton(GrantType.AUTHORIZATION_CODE));
		if (authMethod == null) {
			authMethod = grantTypes.size() == 1 && grantTypes.contains(GrantType.IMPLICIT)
				? ClientAuthenticationMethod.NONE : ClientAuthenticationMethod.getDefault();
		}
		if (authzJWEAlg != null && authzJWEEnc == null) authzJWEEnc = EncryptionMethod.A128CBC_HS256;
	}

	private static void putLangTagged(final JSONObject o, final String name, final Map<LangTag, ?> entries) {
		entries.forEach((tag, v) -> o.put(tag == null ? name : name + "#" + tag, v.toString()));
	}

	private static JSONArray strings(final Collection<?> c) {
		JSONArray a = new JSONArray();
		c.forEach(v -> a.add(v.toString()));
		return a;
	}

	public JSONObject toJSONObject() { return toJSONObject(true); }

	/** Serialises the metadata, with or without the custom fields. */
	public JSONObject toJSONObject(final boolean includeCustomFields) {
		JSONObject o = new JSONObject();
		if (includeCustomFields) o.putAll(customFields);
		if (redirectURIs != null) o.put("redirect_uris", strings(redirectURIs));
		if (scope != null) o.put("scope", scope.toString());
		if (responseTypes != null) o.put("response_types", strings(responseTypes));
		if (grantTypes != null) o.put("grant_types", strings(grantTypes));
		if (authMethod != null) o.put("token_endpoint_auth_method", authMethod.getValue());
		if (authJWSAlg != null) o.put("token_endpoint_auth_signing_alg", authJWSAlg.getName());
		if (jwkSetURI != null) o.put("jwks_uri", jwkSetURI.toString());
		if (jwkSet != null) o.put("jwks", new JSONObject(jwkSet.toJSONObject(true)));
		if (requestObjectURIs != null) o.put("request_uris", strings(requestObjectURIs));
		if (requestObjectJWSAlg != null) o.put("request_object_signing_alg", requestObjectJWSAlg.getName());
		if (requestObjectJWEAlg != null) o.put("request_object_encryption_alg", requestObjectJWEAlg.getName());
		if (requestObjectJWEEnc != null) o.put("request_object_encryption_enc", requestObjectJWEEnc.getName());
		if (authzJWSAlg != null) o.put("authorization_signed_response_alg", authzJWSAlg.getName());
		if (authzJWEAlg != null) o.put("authorization_encrypted_response_alg", authzJWEAlg.getName());
		if (authzJWEEnc != null) o.put("authorization_encrypted_response_enc", authzJWEEnc.getName());
		if (contacts != null) o.put("contacts", strings(contacts));
		putLangTagged(o, "client_name", nameEntries);
		putLangTagged(o, "logo_uri", logoURIEntries);
		putLangTagged(o, "client_uri", uriEntries);
		putLangTagged(o, "policy_uri", policyURIEntries);
		putLangTagged(o, "tos_uri", tosURIEntries);
		if (softwareID != null) o.put("software_id", softwareID.getValue());
		if (softwareVersion != null) o.put("software_version", softwareVersion.getValue());
		if (tlsSubjectDN != null) o.put("tls_client_auth_subject_dn", tlsSubjectDN);
		if (tlsSanDNS != null) o.put("tls_client_auth_san_dns", tlsSanDNS);
		if (tlsSanURI != null) o.put("tls_client_auth_san_uri", tlsSanURI);
		if (tlsSanIP != null) o.put("tls_client_auth_san_ip", tlsSanIP);
		if (tlsSanEmail != null) o.put("tls_client_auth_san_email", tlsSanEmail);
		if (tlsBoundTokens) o.put("tls_client_certificate_bound_access_tokens", true);
		if (dpopBoundTokens) o.put("dpop_bound_access_tokens", true);
		if (requirePAR) o.put("require_pushed_authorization_requests", true);
		return o;
	}

	@Override
	public String toString() { return toJSONObject().toJSONString(); }

	// ----- parsing -----

	/** A parse exception with the invalid_client_metadata error. */
	protected static ParseException invalid(final String message, final Throwable cause) {
		return new ParseException(message, RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": " + message), cause);
	}

	private static Object take(final JSONObject o, final String name) { return o.remove(name); }

	private static String string(final JSONObject o, final String name) throws ParseException {
		Object v = take(o, name);
		if (v == null) return null;
		if (!(v instanceof String)) throw invalid("Invalid " + name + " parameter: Must be a string", null);
		return (String) v;
	}

	private static boolean bool(final JSONObject o, final String name) throws ParseException {
		Object v = take(o, name);
		if (v == null) return false;
		if (!(v instanceof Boolean)) throw invalid("Invalid " + name + " parameter: Must be a boolean", null);
		return (Boolean) v;
	}

	private static List<String> stringList(final JSONObject o, final String name) throws ParseException {
		Object v = take(o, name);
		if (v == null) return null;
		if (!(v instanceof List)) throw invalid("Invalid " + name + " parameter: Must be a JSON array", null);
		List<String> out = new ArrayList<>();
		for (Object item : (List<?>) v) {
			if (!(item instanceof String)) throw invalid("Invalid " + name + " parameter: Must be an array of strings", null);
			out.add((String) item);
		}
		return out;
	}

	private static URI uri(final String name, final String s) throws ParseException {
		try {
			return new URI(s);
		} catch (java.net.URISyntaxException e) {
			throw invalid("Invalid " + name + " parameter: " + e.getMessage(), e);
		}
	}

	private static URI uri(final JSONObject o, final String name) throws ParseException {
		String s = string(o, name);
		return s != null ? uri(name, s) : null;
	}

	private static Set<URI> uriSet(final JSONObject o, final String name) throws ParseException {
		List<String> l = stringList(o, name);
		if (l == null) return null;
		Set<URI> out = new LinkedHashSet<>();
		for (String s : l) out.add(uri(name, s));
		return out;
	}

	private static <V> void parseLangTagged(final JSONObject o, final String name, final Map<LangTag, V> target, final boolean isURI) throws ParseException {
		for (String key : new ArrayList<>(o.keySet())) {
			if (!key.equals(name) && !key.startsWith(name + "#")) continue;
			LangTag tag = null;
			if (key.length() > name.length()) {
				try {
					tag = LangTag.parse(key.substring(name.length() + 1));
				} catch (LangTagException e) {
					throw invalid("Invalid language tag in " + key + ": " + e.getMessage(), e);
				}
			}
			String s = string(o, key);
			if (s == null) continue;
			@SuppressWarnings("unchecked")
			V value = (V) (isURI ? uri(key, s) : s);
			target.put(tag, value);
		}
	}

	/**
	 * Parses metadata, registering the known members into the given
	 * target and keeping the rest as custom fields. Subclasses pass their
	 * own instance and a copy of the JSON object from which they have
	 * removed their own members (or not: known names are never custom).
	 */
	protected static <M extends ClientMetadata> M parse(final JSONObject json, final M m, final Set<String> otherRegistered) throws ParseException {
		JSONObject o = new JSONObject(json);
		try {
			Set<URI> redirects = uriSet(o, "redirect_uris");
			if (redirects != null) {
				for (URI u : redirects) if (u.getRawFragment() != null)
					throw new ParseException("Invalid redirect_uris parameter: URI must not contain a fragment: " + u,
						RegistrationError.INVALID_REDIRECT_URI.appendDescription(": URI must not contain a fragment: " + u));
				m.setRedirectionURIs(redirects);
			}
			String s = string(o, "scope");
			if (s != null) m.setScope(Scope.parse(s));
			List<String> l = stringList(o, "response_types");
			if (l != null) {
				Set<ResponseType> rts = new LinkedHashSet<>();
				for (String rt : l) {
					try {
						rts.add(ResponseType.parse(rt));
					} catch (ParseException e) {
						throw invalid("Invalid response_types parameter", e);
					}
				}
				m.setResponseTypes(rts);
			}
			l = stringList(o, "grant_types");
			if (l != null) {
				Set<GrantType> gts = new LinkedHashSet<>();
				for (String gt : l) {
					try {
						gts.add(GrantType.parse(gt));
					} catch (ParseException e) {
						throw invalid("Invalid grant_types parameter", e);
					}
				}
				m.setGrantTypes(gts);
			}
			s = string(o, "token_endpoint_auth_method");
			if (s != null) m.setTokenEndpointAuthMethod(ClientAuthenticationMethod.parse(s));
			s = string(o, "token_endpoint_auth_signing_alg");
			if (s != null) m.setTokenEndpointAuthJWSAlg(JWSAlgorithm.parse(s));
			m.setJWKSetURI(uri(o, "jwks_uri"));
			Object jwks = take(o, "jwks");
			if (jwks != null) {
				if (!(jwks instanceof Map)) throw invalid("Invalid jwks parameter: Must be a JSON object", null);
				try {
					m.setJWKSet(JWKSet.parse(new JSONObject(toStringKeyMap((Map<?, ?>) jwks)).toJSONString()));
				} catch (java.text.ParseException e) {
					throw invalid("Invalid jwks parameter: " + e.getMessage(), e);
				}
			}
			if (m.getJWKSetURI() != null && m.getJWKSet() != null) throw invalid("The jwks and jwks_uri parameters must not be used together", null);
			m.setRequestObjectURIs(uriSet(o, "request_uris"));
			s = string(o, "request_object_signing_alg");
			if (s != null) m.setRequestObjectJWSAlg(JWSAlgorithm.parse(s));
			s = string(o, "request_object_encryption_alg");
			if (s != null) m.setRequestObjectJWEAlg(JWEAlgorithm.parse(s));
			s = string(o, "request_object_encryption_enc");
			if (s != null) m.setRequestObjectJWEEnc(EncryptionMethod.parse(s));
			s = string(o, "authorization_signed_response_alg");
			if (s != null) m.setAuthorizationJWSAlg(JWSAlgorithm.parse(s));
			s = string(o, "authorization_encrypted_response_alg");
			if (s != null) m.setAuthorizationJWEAlg(JWEAlgorithm.parse(s));
			s = string(o, "authorization_encrypted_response_enc");
			if (s != null) m.setAuthorizationJWEEnc(EncryptionMethod.parse(s));
			m.setEmailContacts(stringList(o, "contacts"));
			parseLangTagged(o, "client_name", m.getNameEntries(), false);
			parseLangTagged(o, "logo_uri", m.getLogoURIEntries(), true);
			parseLangTagged(o, "client_uri", m.getURIEntries(), true);
			parseLangTagged(o, "policy_uri", m.getPolicyURIEntries(), true);
			parseLangTagged(o, "tos_uri", m.getTermsOfServiceURIEntries(), true);
			s = string(o, "software_id");
			if (s != null && !s.isBlank()) m.setSoftwareID(new SoftwareID(s));
			s = string(o, "software_version");
			if (s != null && !s.isBlank()) m.setSoftwareVersion(new SoftwareVersion(s));
			m.setTLSClientAuthSubjectDN(string(o, "tls_client_auth_subject_dn"));
			m.setTLSClientAuthSanDNS(string(o, "tls_client_auth_san_dns"));
			m.setTLSClientAuthSanURI(string(o, "tls_client_auth_san_uri"));
			m.setTLSClientAuthSanIP(string(o, "tls_client_auth_san_ip"));
			m.setTLSClientAuthSanEmail(string(o, "tls_client_auth_san_email"));
			m.setTLSClientCertificateBoundAccessTokens(bool(o, "tls_client_certificate_bound_access_tokens"));
			m.setDPoPBoundAccessTokens(bool(o, "dpop_bound_access_tokens"));
			m.requiresPushedAuthorizationRequests(bool(o, "require_pushed_authorization_requests"));
		} catch (IllegalArgumentException e) {
			throw invalid(e.getMessage(), e);
		}
		if (otherRegistered != null) o.keySet().removeAll(otherRegistered);
		m.setCustomFields(o);
		return m;
	}

	private static Map<String, Object> toStringKeyMap(final Map<?, ?> m) {
		Map<String, Object> out = new LinkedHashMap<>();
		m.forEach((k, v) -> out.put(String.valueOf(k), v));
		return out;
	}

	/** Parses OAuth 2.0 client metadata; unknown members become custom fields. */
	public static ClientMetadata parse(final JSONObject json) throws ParseException { return parse(json, new ClientMetadata(), null); }
}
