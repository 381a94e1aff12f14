// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import java.net.URI;
import java.util.*;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.rar.AuthorizationDetail;
import com.nimbusds.openid.connect.sdk.claims.ACR;

/**
 * OpenID Connect authentication request (OIDC Core 3.1.2.1, 3.2.2.1,
 * 3.3.2.1), an OAuth 2.0 authorisation request with scope "openid" and
 * the OpenID parameters. Without a request object (JAR) the redirect_uri
 * and the openid scope are required, and a nonce when an ID token is
 * returned from the authorisation endpoint.
 */
public class AuthenticationRequest extends AuthorizationRequest {

	private static final Set<String> OIDC_PARAMS = Set.of("nonce", "display", "max_age", "ui_locales", "claims_locales",
		"id_token_hint", "login_hint", "acr_values", "claims", "purpose");

	private static final Set<String> REGISTERED;

	static {
		Set<String> s = new HashSet<>(AuthorizationRequest.getRegisteredParameterNames());
		s.addAll(OIDC_PARAMS);
		REGISTERED = Collections.unmodifiableSet(s);
	}

	private final Nonce nonce;
	private final Display display;
	private final int maxAge;
	private final List<LangTag> uiLocales;
	private final List<LangTag> claimsLocales;
	private final JWT idTokenHint;
	private final String loginHint;
	private final List<ACR> acrValues;
	private final OIDCClaimsRequest claims;
	private final String purpose;

	/** Creates a new authentication request; a max age of -1 means none. */
	public AuthenticationRequest(final URI endpoint, final ResponseType rt, final ResponseMode rm, final Scope scope, final ClientID clientID,
				     final URI redirectURI, final State state, final Nonce nonce, final Display display, final Prompt prompt,
				     final int maxAge, final List<LangTag> uiLocales, final List<LangTag> claimsLocales, final JWT idTokenHint,
				     final String loginHint, final List<ACR> acrValues, final OIDCClaimsRequest claims, final String purpose,
				     final JWT requestObject, final URI requestURI, final CodeChallenge codeChallenge,
				     final CodeChallengeMethod codeChallengeMethod, final List<URI> resources, final boolean includeGrantedScopes,
				     final Map<String, List<String>> customParams) {
		this(endpoint, rt, rm, scope, clientID, redirectURI, state, nonce, display, prompt, maxAge, uiLocales, claimsLocales,
			idTokenHint, loginHint, acrValues, claims, purpose, requestObject, requestURI, codeChallenge, codeChallengeMethod,
			null, resources, includeGrantedScopes, customParams);
	}

	private AuthenticationRequest(final URI endpoint, final ResponseType rt, final ResponseMode rm, final Scope scope, final ClientID clientID,
				      final URI redirectURI, final State state, final Nonce nonce, final Display display, final Prompt prompt,
				      final int maxAge, final List<LangTag> uiLocales, final List<LangTag> claimsLocales, final JWT idTokenHint,
				      final String loginHint, final List<ACR> acrValues, final OIDCClaimsRequest claims, final String purpose,
				      final JWT requestObject, final URI requestURI, final CodeChallenge codeChallenge,
				      final CodeChallengeMethod codeChallengeMethod, final List<AuthorizationDetail> authorizationDetails,
				      final List<URI> resources, final boolean includeGrantedScopes, final Map<String, List<String>> customParams) {
		super(endpoint, rt, rm, clientID, redirectURI, scope, state, codeChallenge, codeChallengeMethod, authorizationDetails, resources,
			includeGrantedScopes, requestObject, requestURI, prompt, stripOIDCParams(customParams));
		if (requestObject == null && requestURI == null) {
			String error = checkOIDC(rt, scope, redirectURI, nonce);
			if (error != null) {
				throw new IllegalArgumentException(error);
			}
		}
		if (purpose != null && (purpose.length() < 3 || purpose.length() > 300)) {
			throw new IllegalArgumentException("The purpose must be 3 to 300 characters long");
		}
		this.nonce = nonce;
		this.display = display;
		this.maxAge = maxAge;
		this.uiLocales = uiLocales != null ? List.copyOf(uiLocales) : null;
		this.claimsLocales = claimsLocales != null ? List.copyOf(claimsLocales) : null;
		this.idTokenHint = idTokenHint;
		this.loginHint = loginHint;
		this.acrValues = acrValues != null ? List.copyOf(acrValues) : null;
		this.claims = claims;
		this.purpose = purpose;
	}

	private static Map<String, List<String>> stripOIDCParams(final Map<String, List<String>> custom) {
		if (custom == null) {
			return null;
		}
		Map<String, List<String>> out = new LinkedHashMap<>(custom);
		out.keySet().removeAll(OIDC_PARAMS);
		return out;
	}

	/** Checks the OpenID requirements on the top-level parameters, returns the error message if not met. */
	private static String checkOIDC(final ResponseType rt, final Scope scope, final URI redirectURI, final Nonce nonce) {
		if (scope == null || !scope.contains(OIDCScopeValue.OPENID)) {
			return "The scope must include an openid value";
		}
		if (redirectURI == null) {
			return "Missing redirect_uri parameter";
		}
		if (rt != null && rt.contains(OIDCResponseTypeValue.ID_TOKEN) && nonce == null) {
			return "Missing nonce parameter: Required for response_type=" + rt;
		}
		return null;
	}

	/** The names of the OAuth 2.0 and OpenID authentication request parameters. */
	public static Set<String> getRegisteredParameterNames() {
		return REGISTERED;
	}

	public Nonce getNonce() {
		return nonce;
	}

	public Display getDisplay() {
		return display;
	}

	/** Returns the max authentication age in seconds, -1 if not specified. */
	public int getMaxAge() {
		return maxAge;
	}

	public List<LangTag> getUILocales() {
		return uiLocales;
	}

	public List<LangTag> getClaimsLocales() {
		return claimsLocales;
	}

	public JWT getIDTokenHint() {
		return idTokenHint;
	}

	public String getLoginHint() {
		return loginHint;
	}

	public List<ACR> getACRValues() {
		return acrValues;
	}

	public OIDCClaimsRequest getOIDCClaims() {
		return claims;
	}

	/** Returns the purpose (OpenID Connect for Identity Assurance), {@code null} if none. */
	public String getPurpose() {
		return purpose;
	}

	@Override
	public Map<String, List<String>> toParameters() {
		Map<String, List<String>> p = super.toParameters();
		put(p, "nonce", nonce);
		put(p, "display", display);
		if (maxAge >= 0) {
			put(p, "max_age", maxAge);
		}
		if (uiLocales != null && !uiLocales.isEmpty()) {
			put(p, "ui_locales", String.join(" ", LangTagUtils.toStringList(uiLocales)));
		}
		if (claimsLocales != null && !claimsLocales.isEmpty()) {
			put(p, "claims_locales", String.join(" ", LangTagUtils.toStringList(claimsLocales)));
		}
		if (idTokenHint != null) {
			put(p, "id_token_hint", idTokenHint.serialize());
		}
		put(p, "login_hint", loginHint);
		if (acrValues != null && !acrValues.isEmpty()) {
			List<String> acrs = new ArrayList<>();
			acrValues.forEach(a -> acrs.add(a.getValue()));
			put(p, "acr_values", String.join(" ", acrs));
		}
		if (claims != null) {
			put(p, "claims", claims.toJSONObject().toJSONString());
		}
		put(p, "purpose", purpose);
		return p;
	}

	public static AuthenticationRequest parse(final Map<String, List<String>> params) throws ParseException {
		return parse(null, params);
	}

	/**
	 * Parses an authentication request. Errors found after the client_id
	 * and redirect_uri are known carry them with the response mode and
	 * state, so the error can be redirected to the client.
	 */
	public static AuthenticationRequest parse(final URI endpoint, final Map<String, List<String>> params) throws ParseException {
		AuthorizationRequest ar = AuthorizationRequest.parse(endpoint, params);
		ClientID clientID = ar.getClientID();
		URI redirectURI = ar.getRedirectionURI();
		// Errors go back in the mode the response would take, e.g. fragment for response_type=id_token
		ResponseMode rm = ar.impliedResponseMode();
		State state = ar.getState();

		String v = getFirst(params, "nonce");
		Nonce nonce = v != null ? new Nonce(v) : null;

		if (!ar.specifiesRequestObject()) {
			String error = checkOIDC(ar.getResponseType(), ar.getScope(), redirectURI, nonce);
			if (error != null) {
				throw error(error, OAuth2Error.INVALID_REQUEST, clientID, redirectURI, rm, state, null);
			}
		}

		Display display = null;
		v = getFirst(params, "display");
		if (v != null) {
			try {
				display = Display.parse(v);
			} catch (ParseException e) {
				throw error("Invalid display parameter: " + v, OAuth2Error.INVALID_REQUEST, clientID, redirectURI, rm, state, e);
			}
		}
		int maxAge = -1;
		v = getFirst(params, "max_age");
		if (v != null) {
			try {
				maxAge = Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				throw error("Invalid max_age parameter: " + v, OAuth2Error.INVALID_REQUEST, clientID, redirectURI, rm, state, e);
			}
			if (maxAge < 0) {
				throw error("Invalid max_age parameter: " + v, OAuth2Error.INVALID_REQUEST, clientID, redirectURI, rm, state, null);
			}
		}
		List<LangTag> uiLocales = parseLangTags(params, "ui_locales", clientID, redirectURI, rm, state);
		List<LangTag> claimsLocales = parseLangTags(params, "claims_locales", clientID, redirectURI, rm, state);
		JWT idTokenHint = null;
		v = getFirst(params, "id_token_hint");
		if (v != null) {
			try {
				idTokenHint = JWTParser.parse(v.trim());
			} catch (java.text.ParseException e) {
				throw error("Invalid id_token_hint parameter: " + e.getMessage(), OAuth2Error.INVALID_REQUEST, clientID, redirectURI, rm, state, e);
			}
		}
		List<ACR> acrValues = null;
		v = getFirst(params, "acr_values");
		if (v != null) {
			acrValues = new ArrayList<>();
			for (String acr: v.trim().split("\\s+")) {
				acrValues.add(new ACR(acr));
			}
		}
		OIDCClaimsRequest claims = null;
		v = getFirst(params, "claims");
		if (v != null) {
			try {
				claims = OIDCClaimsRequest.parse(v);
			} catch (ParseException e) {
				throw error("Invalid claims parameter: " + e.getMessage(), OAuth2Error.INVALID_REQUEST, clientID, redirectURI, rm, state, e);
			}
		}
		String purpose = getFirst(params, "purpose");
		if (purpose != null && (purpose.length() < 3 || purpose.length() > 300)) {
			throw error("Invalid purpose parameter: Must be 3 to 300 characters long", OAuth2Error.INVALID_REQUEST, clientID, redirectURI, rm, state, null);
		}
		try {
			return new AuthenticationRequest(endpoint, ar.getResponseType(), ar.getResponseMode(), ar.getScope(), clientID, redirectURI, state, nonce, display,
				ar.getPrompt(), maxAge, uiLocales, claimsLocales, idTokenHint, getFirst(params, "login_hint"), acrValues, claims, purpose,
				ar.getRequestObject(), ar.getRequestURI(), ar.getCodeChallenge(), ar.getCodeChallengeMethod(), ar.getAuthorizationDetails(),
				ar.getResources(), ar.includeGrantedScopes(), ar.getCustomParameters());
		} catch (IllegalArgumentException e) {
			throw error(e.getMessage(), OAuth2Error.INVALID_REQUEST, clientID, redirectURI, rm, state, e);
		}
	}

	private static List<LangTag> parseLangTags(final Map<String, List<String>> params, final String name, final ClientID clientID,
						   final URI redirectURI, final ResponseMode rm, final State state) throws ParseException {
		String v = getFirst(params, name);
		if (v == null) {
			return null;
		}
		try {
			return LangTagUtils.parseLangTagList(v.trim().split("\\s+"));
		} catch (LangTagException e) {
			throw error("Invalid " + name + " parameter: " + e.getMessage(), OAuth2Error.INVALID_REQUEST, clientID, redirectURI, rm, state, e);
		}
	}

	private static ParseException error(final String message, final ErrorObject error, final ClientID clientID, final URI redirectURI,
					    final ResponseMode rm, final State state, final Throwable cause) {
		return new ParseException(message, error.setDescription("Invalid request: " + message), clientID, redirectURI, rm, state, cause);
	}

	/** Builder of authentication requests. */
	public static class Builder extends AuthorizationRequest.AbstractBuilder<Builder> {

		private Nonce nonce;
		private Display display;
		private int maxAge = -1;
		private List<LangTag> uiLocales;
		private List<LangTag> claimsLocales;
		private JWT idTokenHint;
		private String loginHint;
		private List<ACR> acrValues;
		private OIDCClaimsRequest claims;
		private String purpose;

		/**
		 * In this stub, null arguments throw NullPointerException. The SDK's builder throws
		 * IllegalArgumentException and also rejects a scope without openid right away. Here a
		 * missing openid scope surfaces only in build(), as IllegalStateException, and not at all
		 * when a request object or request URI is set.
		 */
		public Builder(final ResponseType rt, final Scope scope, final ClientID clientID, final URI redirectURI) {
			this.rt = Objects.requireNonNull(rt);
			this.scope = Objects.requireNonNull(scope);
			this.clientID = Objects.requireNonNull(clientID);
			this.redirectURI = Objects.requireNonNull(redirectURI);
		}

		public Builder(final AuthenticationRequest r) {
			super(r);
			nonce = r.nonce;
			display = r.display;
			maxAge = r.maxAge;
			uiLocales = r.uiLocales;
			claimsLocales = r.claimsLocales;
			idTokenHint = r.idTokenHint;
			loginHint = r.loginHint;
			acrValues = r.acrValues;
			claims = r.claims;
			purpose = r.purpose;
		}

		public Builder nonce(final Nonce nonce) { this.nonce = nonce; return this; }

		public Builder display(final Display display) { this.display = display; return this; }

		public Builder maxAge(final int maxAge) { this.maxAge = maxAge; return this; }

		public Builder uiLocales(final List<LangTag> tags) { uiLocales = tags; return this; }

		public Builder claimsLocales(final List<LangTag> tags) { claimsLocales = tags; return this; }

		public Builder idTokenHint(final JWT jwt) { idTokenHint = jwt; return this; }

		public Builder loginHint(final String hint) { loginHint = hint; return this; }

		public Builder acrValues(final List<ACR> acrs) { acrValues = acrs; return this; }

		public Builder claims(final OIDCClaimsRequest claims) { this.claims = claims; return this; }

		public Builder purpose(final String purpose) { this.purpose = purpose; return this; }

		public AuthenticationRequest build() {
			try {
				return new AuthenticationRequest(endpoint, rt, rm, scope, clientID, redirectURI, state, nonce, display, prompt, maxAge,
					uiLocales, claimsLocales, idTokenHint, loginHint, acrValues, claims, purpose, requestObject, requestURI,
					codeChallenge, codeChallengeMethod, authorizationDetails, resources, includeGrantedScopes, customParams);
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}
}
