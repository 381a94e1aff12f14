// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;
import java.util.*;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.rar.AuthorizationDetail;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.sdk.Prompt;

/**
 * OAuth 2.0 authorisation request (RFC 6749 section 4.1.1 / 4.2.1, with
 * PKCE RFC 7636, JAR RFC 9101, resource indicators RFC 8707, RAR
 * RFC 9396, response modes, prompt). Unknown parameters are kept as
 * custom parameters.
 */
public class AuthorizationRequest extends AbstractRequest {

	private static final Set<String> REGISTERED = Set.of("response_type", "client_id", "redirect_uri", "scope", "state", "response_mode",
		"code_challenge", "code_challenge_method", "authorization_details", "resource", "include_granted_scopes", "request", "request_uri", "prompt");

	private final ResponseType rt;
	private final ClientID clientID;
	private final URI redirectURI;
	private final Scope scope;
	private final State state;
	private final ResponseMode rm;
	private final CodeChallenge codeChallenge;
	private final CodeChallengeMethod codeChallengeMethod;
	private final List<AuthorizationDetail> authorizationDetails;
	private final List<URI> resources;
	private final boolean includeGrantedScopes;
	private final JWT requestObject;
	private final URI requestURI;
	private final Prompt prompt;
	private final Map<String, List<String>> customParams;

	/**
	 * Creates a new authorisation request. The response type may be null
	 * only with a request object or request URI (JAR).
	 */
	public AuthorizationRequest(final URI endpoint, final ResponseType rt, final ResponseMode rm, final ClientID clientID,
				    final URI redirectURI, final Scope scope, final State state, final CodeChallenge codeChallenge,
				    final CodeChallengeMethod codeChallengeMethod, final List<AuthorizationDetail> authorizationDetails,
				    final List<URI> resources, final boolean includeGrantedScopes, final JWT requestObject, final URI requestURI,
				    final Prompt prompt, final Map<String, List<String>> customParams) {
		super(endpoint);
		if (clientID == null) throw new IllegalArgumentException("The client ID must not be null");
		if (rt == null && requestObject == null && requestURI == null) throw new IllegalArgumentException("The response type must not be null");
		if (requestObject != null && requestURI != null) throw new IllegalArgumentException("Either a request object or a request URI must be specified, but not both");
		if (codeChallengeMethod != null && codeChallenge == null) throw new IllegalArgumentException("The code challenge method requires a code challenge");
		this.rt = rt;
		this.rm = rm;
		this.clientID = clientID;
		this.redirectURI = redirectURI;
		this.scope = scope;
		this.state = state;
		this.codeChallenge = codeChallenge;
		this.codeChallengeMethod = codeChallengeMethod;
		this.authorizationDetails = authorizationDetails != null ? Collections.unmodifiableList(new ArrayList<>(authorizationDetails)) : null;
		this.resources = resources != null ? Collections.unmodifiableList(new ArrayList<>(resources)) : null;
		this.includeGrantedScopes = includeGrantedScopes;
		this.requestObject = requestObject;
		this.requestURI = requestURI;
		this.prompt = prompt;
		this.customParams = customParams != null ? Collections.unmodifiableMap(new LinkedHashMap<>(customParams)) : Collections.emptyMap();
	}

	/** The names of the parameters this class knows. */
	public static Set<String> getRegisteredParameterNames() { return REGISTERED; }

	public ResponseType getResponseType() { return rt; }

	/** The explicit response mode, null if none. */
	public ResponseMode getResponseMode() { return rm; }

	/** The response mode to use: explicit or the default for the response type. */
	public ResponseMode impliedResponseMode() { return ResponseMode.resolve(rm, rt); }

	public ClientID getClientID() { return clientID; }

	public URI getRedirectionURI() { return redirectURI; }

	public Scope getScope() { return scope; }

	public State getState() { return state; }

	public CodeChallenge getCodeChallenge() { return codeChallenge; }

	public CodeChallengeMethod getCodeChallengeMethod() { return codeChallengeMethod; }

	public List<AuthorizationDetail> getAuthorizationDetails() { return authorizationDetails; }

	public List<URI> getResources() { return resources; }

	public boolean includeGrantedScopes() { return includeGrantedScopes; }

	public JWT getRequestObject() { return requestObject; }

	public URI getRequestURI() { return requestURI; }

	/** True if a request object or request URI (JAR) is specified. */
	public boolean specifiesRequestObject() { return requestObject != null || requestURI != null; }

	public Prompt getPrompt() { return prompt; }

	public Map<String, List<String>> getCustomParameters() { return customParams; }

	public List<String> getCustomParameter(final String name) { return customParams.get(name); }

	protected static void put(final Map<String, List<String>> p, final String name, final Object value) {
		if (value != null) p.put(name, new ArrayList<>(Collections.singletonList(value.toString())));
	}

	/** All parameters, as a mutable multi-valued map. */
	public Map<String, List<String>> toParameters() {
		Map<String, List<String>> p = new LinkedHashMap<>();
		customParams.forEach((k, v) -> p.put(k, new ArrayList<>(v)));
		put(p, "response_type", rt);
		put(p, "client_id", clientID);
		put(p, "redirect_uri", redirectURI);
		put(p, "scope", scope);
		put(p, "state", state);
		put(p, "response_mode", rm);
		put(p, "code_challenge", codeChallenge);
		put(p, "code_challenge_method", codeChallengeMethod);
		if (authorizationDetails != null) put(p, "authorization_details", AuthorizationDetail.toJSONString(authorizationDetails));
		if (resources != null) { List<String> r = new ArrayList<>(); resources.forEach(u -> r.add(u.toString())); p.put("resource", r); }
		if (includeGrantedScopes) put(p, "include_granted_scopes", "true");
		if (requestObject != null) put(p, "request", requestObject.serialize());
		put(p, "request_uri", requestURI);
		if (prompt != null && !prompt.isEmpty()) put(p, "prompt", prompt);
		return p;
	}

	public String toQueryString() { return URLUtils.serializeParameters(toParameters()); }

	/** The request as a URI at the endpoint. */
	public URI toURI() {
		if (getEndpointURI() == null) throw new SerializeException("The authorization endpoint URI is not specified");
		return URLUtils.appendParameters(getEndpointURI(), toParameters());
	}

	/**
	 * The parameters as JWT claims (JAR request object / PAR storage):
	 * single values as strings, repeated values as arrays, JSON-valued
	 * parameters (authorization_details, claims) as JSON.
	 */
	public JWTClaimsSet toJWTClaimsSet() {
		// Unlike the SDK, which throws IllegalStateException when the request already has a
		// request object or request URI, this stub has no such check and copies request or
		// request_uri into the claims.
		JWTClaimsSet.Builder b = new JWTClaimsSet.Builder();
		for (Map.Entry<String, List<String>> en : toParameters().entrySet()) {
			List<String> v = en.getValue();
			if (v == null || v.isEmpty()) continue;
			Object claim = v.size() == 1 ? v.get(0) : new ArrayList<>(v);
			if (v.size() == 1 && ("authorization_details".equals(en.getKey()) || "claims".equals(en.getKey()))) {
				try {
					claim = "claims".equals(en.getKey()) ? JSONObjectUtils.parse(v.get(0)) : JSONArrayUtils.parse(v.get(0));
				} catch (ParseException e) {
					// keep as string
				}
			}
			b.claim(en.getKey(), claim);
		}
		return b.build();
	}

	static ParseException parseError(final String message, final ErrorObject error, final ClientID clientID, final URI redirectURI,
					  final ResponseMode rm, final State state, final Throwable cause) {
		return new ParseException(message, error.setDescription(error.getDescription() != null && !message.startsWith(error.getDescription()) ? error.getDescription() + ": " + message : message),
			clientID, redirectURI, rm, state, cause);
	}

	public static AuthorizationRequest parse(final Map<String, List<String>> params) throws ParseException { return parse(null, params); }

	public static AuthorizationRequest parse(final URI endpoint, final String query) throws ParseException { return parse(endpoint, URLUtils.parseParameters(query)); }

	/**
	 * Parses an authorisation request. Errors before the client_id and
	 * redirect_uri are known are not redirectable; later ones carry the
	 * client ID, redirect URI, response mode and state.
	 */
	public static AuthorizationRequest parse(final URI endpoint, final Map<String, List<String>> params) throws ParseException {
		for (Map.Entry<String, List<String>> en : params.entrySet()) {
			if (!"resource".equals(en.getKey()) && en.getValue() != null && en.getValue().size() > 1)
				throw new ParseException("Parameter " + en.getKey() + " must not be repeated",
					OAuth2Error.INVALID_REQUEST.setDescription("Invalid request: Parameter " + en.getKey() + " must not be repeated"));
		}
		String v = getFirst(params, "client_id");
		if (v == null) throw new ParseException("Missing client_id parameter", OAuth2Error.INVALID_REQUEST.setDescription("Invalid request: Missing client_id parameter"));
		ClientID clientID = new ClientID(v);

		URI redirectURI = null;
		v = getFirst(params, "redirect_uri");
		if (v != null) {
			try {
				redirectURI = new URI(v);
			} catch (java.net.URISyntaxException e) {
				throw new ParseException("Invalid redirect_uri parameter: " + e.getMessage(),
					OAuth2Error.INVALID_REQUEST.setDescription("Invalid request: Invalid redirect_uri parameter"), clientID, null, null, null, e);
			}
		}
		v = getFirst(params, "state");
		State state = v != null ? new State(v) : null;
		v = getFirst(params, "response_mode");
		ResponseMode rm = v != null ? new ResponseMode(v) : null;

		JWT requestObject = null;
		v = getFirst(params, "request");
		if (v != null) {
			try {
				requestObject = JWTParser.parse(v.trim());
			} catch (java.text.ParseException e) {
				throw parseError("Invalid request parameter: " + e.getMessage(), OAuth2Error.INVALID_REQUEST_OBJECT, clientID, redirectURI, rm, state, e);
			}
		}
		URI requestURI = null;
		v = getFirst(params, "request_uri");
		if (v != null) {
			try {
				requestURI = new URI(v);
			} catch (java.net.URISyntaxException e) {
				throw parseError("Invalid request_uri parameter: " + e.getMessage(), OAuth2Error.INVALID_REQUEST_URI, clientID, redirectURI, rm, state, e);
			}
		}
		if (requestObject != null && requestURI != null)
			throw parseError("Either a request object or a request URI must be specified, but not both", OAuth2Error.INVALID_REQUEST, clientID, redirectURI, rm, state, null);

		ResponseType rt = null;
		v = getFirst(params, "response_type");
		if (v != null) {
			try {
				rt = ResponseType.parse(v);
			} catch (ParseException e) {
				throw parseError(e.getMessage(), OAuth2Error.UNSUPPORTED_RESPONSE_TYPE, clientID, redirectURI, rm, state, e);
			}
		} else if (requestObject == null && requestURI == null) {
			throw parseError("Missing response_type parameter", OAuth2Error.INVALID_REQUEST, clientID, redirectURI, rm, state, null);
		}
		// Later errors go back in the mode the response would take
		ResponseMode errorRM = ResponseMode.resolve(rm, rt);

		v = params.containsKey("scope") ? getFirst(params, "scope") : null;
		Scope scope = v != null ? Scope.parse(v) : null;

		CodeChallenge cc = null;
		CodeChallengeMethod ccm = null;
		v = getFirst(params, "code_challenge");
		if (v != null) {
			try {
				cc = CodeChallenge.parse(v);
			} catch (ParseException e) {
				throw parseError("Invalid code_challenge parameter", OAuth2Error.INVALID_REQUEST, clientID, redirectURI, errorRM, state, e);
			}
			String m = getFirst(params, "code_challenge_method");
			if (m != null) ccm = CodeChallengeMethod.parse(m);
		}

		List<AuthorizationDetail> details = null;
		v = getFirst(params, "authorization_details");
		if (v != null) {
			try {
				details = AuthorizationDetail.parseList(v);
			} catch (ParseException e) {
				throw parseError(e.getMessage(), OAuth2Error.INVALID_AUTHORIZATION_DETAILS, clientID, redirectURI, errorRM, state, e);
			}
		}
		List<URI> resources;
		try {
			resources = parseResources(params);
		} catch (ParseException e) {
			throw parseError(e.getMessage(), OAuth2Error.INVALID_RESOURCE, clientID, redirectURI, errorRM, state, e);
		}
		boolean includeGrantedScopes = "true".equals(getFirst(params, "include_granted_scopes"));

		Prompt prompt = null;
		v = getFirst(params, "prompt");
		if (v != null) {
			try {
				prompt = Prompt.parse(v);
			} catch (ParseException e) {
				throw parseError("Invalid prompt parameter: " + e.getMessage(), OAuth2Error.INVALID_REQUEST, clientID, redirectURI, errorRM, state, e);
			}
		}
		Map<String, List<String>> custom = new LinkedHashMap<>();
		params.forEach((k, val) -> { if (!REGISTERED.contains(k)) custom.put(k, val); });

		return new AuthorizationRequest(endpoint, rt, rm, clientID, redirectURI, scope, state, cc, ccm, details, resources,
			includeGrantedScopes, requestObject, requestURI, prompt, custom);
	}

	/**
	 * The OAuth 2.0 parameters of a request builder, shared with the
	 * builders of subclasses; the setters return the concrete builder
	 * {@code B}.
	 */
	public abstract static class AbstractBuilder<B extends AbstractBuilder<B>> {

		protected URI endpoint;
		protected ResponseType rt;
		protected ClientID clientID;
		protected URI redirectURI;
		protected Scope scope;
		protected State state;
		protected ResponseMode rm;
		protected CodeChallenge codeChallenge;
		protected CodeChallengeMethod codeChallengeMethod;
		protected List<AuthorizationDetail> authorizationDetails;
		protected List<URI> resources;
		protected boolean includeGrantedScopes;
		protected JWT requestObject;
		protected URI requestURI;
		protected Prompt prompt;
		protected final Map<String, List<String>> customParams = new LinkedHashMap<>();

		protected AbstractBuilder() {
		}

		/** Starts with the OAuth 2.0 parameters of the request. */
		protected AbstractBuilder(final AuthorizationRequest r) {
			endpoint = r.getEndpointURI();
			rt = r.rt;
			clientID = r.clientID;
			redirectURI = r.redirectURI;
			scope = r.scope;
			state = r.state;
			rm = r.rm;
			codeChallenge = r.codeChallenge;
			codeChallengeMethod = r.codeChallengeMethod;
			authorizationDetails = r.authorizationDetails;
			resources = r.resources;
			includeGrantedScopes = r.includeGrantedScopes;
			requestObject = r.requestObject;
			requestURI = r.requestURI;
			prompt = r.prompt;
			customParams.putAll(r.customParams);
		}

		@SuppressWarnings("unchecked")
		private B self() { return (B) this; }

		public B redirectionURI(final URI uri) { redirectURI = uri; return self(); }

		public B state(final State state) { this.state = state; return self(); }

		public B responseMode(final ResponseMode rm) { this.rm = rm; return self(); }

		public B codeChallenge(final CodeChallenge cc, final CodeChallengeMethod method) {
			codeChallenge = cc;
			codeChallengeMethod = cc != null ? method : null;
			return self();
		}

		public B authorizationDetails(final List<AuthorizationDetail> details) { authorizationDetails = details; return self(); }

		public B resources(final URI... uris) { resources = uris != null && uris.length > 0 ? Arrays.asList(uris) : null; return self(); }

		public B includeGrantedScopes(final boolean include) { includeGrantedScopes = include; return self(); }

		public B prompt(final Prompt prompt) { this.prompt = prompt; return self(); }

		/** Sets (or with no values removes) a custom parameter. */
		public B customParameter(final String name, final String... values) {
			if (values == null || values.length == 0) customParams.remove(name);
			else customParams.put(name, Arrays.asList(values));
			return self();
		}
	}

	/** Builder of authorisation requests. */
	public static class Builder extends AbstractBuilder<Builder> {

		public Builder(final ResponseType rt, final ClientID clientID) {
			// A null response type or client ID throws NullPointerException here, where the SDK
			// builder throws IllegalArgumentException.
			this.rt = Objects.requireNonNull(rt);
			this.clientID = Objects.requireNonNull(clientID);
		}

		/** Builder for a JAR request by reference. */
		public Builder(final URI requestURI, final ClientID clientID) {
			this.requestURI = Objects.requireNonNull(requestURI);
			this.clientID = Objects.requireNonNull(clientID);
		}

		public Builder(final AuthorizationRequest r) {
			super(r);
		}

		public Builder clientID(final ClientID clientID) { this.clientID = clientID; return this; }

		public Builder scope(final Scope scope) { this.scope = scope; return this; }

		/**
		 * Unlike the SDK builder, this one has no setters for the endpoint URI, request object or
		 * request URI. These values reach build only through a constructor, so the endpoint stays
		 * null unless the builder was copied from a request.
		 */
		public AuthorizationRequest build() {
			try {
				return new AuthorizationRequest(endpoint, rt, rm, clientID, redirectURI, scope, state, codeChallenge, codeChallengeMethod,
					authorizationDetails, resources, includeGrantedScopes, requestObject, requestURI, prompt, customParams);
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}
}
