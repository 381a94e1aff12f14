package com.nimbusds.openid.connect.provider.authz.session;

import com.nimbusds.common.id.SID;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.rar.AuthorizationDetail;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.oauth2.sdk.util.URIUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.tenants.manager.TID;

import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract authorisation session.
 */
public abstract class AuthorizationSession {
	
	
	/**
	 * Authorisation endpoint session state.
	 */
	public enum State {
		
		
		/**
		 * The session is ready for authentication.
		 */
		AUTH,
		
		
		/**
		 * The session is ready for acquiring consent.
		 */
		CONSENT
	}
	
	
	/**
	 * The authorisation process state.
	 */
	private final State state;
	
	
	/**
	 * The OpenID Provider (OP) issuer identifier, {@code null} if the
	 * OpenID Connect protocol isn't used (e.g. as profile).
	 */
	private final @Nullable Issuer issuer;
	
	
	/**
	 * The Authorisation Server (AS) tenant ID, {@code null} if none.
	 */
	private final @Nullable TID tenantID;
	
	
	/**
	 * The authorisation request.
	 */
	private final AuthorizationRequest authzRequest;
	
	
	/**
	 * The HTTP session ID (SID) of the subject (end-user), {@code null}
	 * if none.
	 */
	private final @Nullable SID subjectSID;
	
	
	/**
	 * The impersonated subject (end-user), {@code null} if none.
	 */
	private final @Nullable Subject impersonatedSubject;
	
	
	/**
	 * Additional custom data, {@code null} if none.
	 */
	private final @Nullable JSONObject data;
	
	
	/**
	 * Creates a new authorisation session.
	 *
	 * @param state        The authorisation process state. Must not be
	 *                     {@code null}.
	 * @param issuer       The OpenID Provider (OP) issuer identifier,
	 *                     {@code null} if the OpenID Connect protocol
	 *                     isn't used (e.g. as profile).
	 * @param tenantID     The Authorisation Server (AS) tenant ID,
	 *                     {@code null} if none.
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 * @param impersonatedSubject The impersonated subject (end-user),
	 *                     {@code null} if none.
	 * @param subjectSID   The HTTP session ID (SID) of the subject
	 *                     (end-user), {@code null} if none.
	 * @param data         Additional custom data, {@code null} if none.
	 */
	public AuthorizationSession(final State state,
				    final @Nullable Issuer issuer,
				    final @Nullable TID tenantID,
				    final AuthorizationRequest authzRequest,
				    final @Nullable Subject impersonatedSubject,
				    final @Nullable SID subjectSID,
				    final @Nullable JSONObject data) {
		// Asserts are checked only when the JVM runs with assertions enabled. Otherwise a null
		// state or request is stored without complaint and fails later, for example in
		// toJSONObject.
		assert state != null;
		this.state = state;
		this.issuer = issuer;
		this.tenantID = tenantID;
		assert authzRequest != null;
		this.authzRequest = authzRequest;
		this.impersonatedSubject = impersonatedSubject;
		this.subjectSID = subjectSID;
		this.data = data;
	}
	
	
	/**
	 * Returns the authorisation process state.
	 *
	 * @return The authorisation process state.
	 */
	public State getState() {
		return state;
	}
	
	
	/**
	 * Returns the OpenID Provider (OP) issuer identifier.
	 *
	 * @return The OpenID Provider (OP) issuer identifier, {@code null}
	 * 	   if the OpenID Connect protocol isn't used (e.g. as profile).
	 */
	public @Nullable Issuer getIssuer() { return issuer; }
	
	
	/**
	 * Returns the Authorisation Server (AS) tenant ID.
	 *
	 * @return The Authorisation Server (AS) tenant ID, {@code null} if
	 *         none.
	 */
	public @Nullable TID getTenantID() {
		return tenantID;
	}


	/**
	 * Returns the authorisation request.
	 *
	 * @return The authorisation request.
	 */
	public AuthorizationRequest getAuthorizationRequest() {
		return authzRequest;
	}

	
	/**
	 * Returns the HTTP session ID (SID) of the subject (end-user).
	 *
	 * @return The HTTP session ID (SID), {@code null} if none.
	 */
	public @Nullable SID getSubjectSID() {
		return subjectSID;
	}
	
	
	/**
	 * Returns the impersonated subject (end-user).
	 *
	 * @return The impersonated subject (end-user), {@code null} if none.
	 */
	public @Nullable Subject getImpersonatedSubject() {
		return impersonatedSubject;
	}
	
	
	/**
	 * Returns any additional custom data.
	 *
	 * @return The data, {@code null} if not specified.
	 */
	public @Nullable JSONObject getData() {
		return data;
	}
	
	
	/**
	 * Gets the specified authorisation request as a {@code JSONObject}.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 *
	 * @return The authorisation request in JSON object format.
	 */
	public static JSONObject toJSONObject(final AuthorizationRequest authzRequest) {
		
		JSONObject o = new JSONObject();
		
		o.put("response_type", authzRequest.getResponseType().toString());
		o.put("client_id", authzRequest.getClientID().getValue());
		
		if (authzRequest.getRedirectionURI() != null) {
			o.put("redirect_uri", authzRequest.getRedirectionURI().toString());
		}

		if (authzRequest.getScope() != null) {
			// Scope is stored as a JSON array of its values, which the parser reads back as a
			// string array.
			o.put("scope", authzRequest.getScope().toStringList());
		}

		if (authzRequest.getAuthorizationDetails() != null) {
			o.put("authorization_details", AuthorizationDetail.toJSONArray(authzRequest.getAuthorizationDetails()));
		}

		if (authzRequest.getState() != null) {
			o.put("state", authzRequest.getState().getValue());
		}

		if (authzRequest.getCodeChallenge() != null) {
			o.put("code_challenge", authzRequest.getCodeChallenge().getValue());

			// code_challenge_method is written only alongside code_challenge. A method without a
			// challenge is never serialised.
			if (authzRequest.getCodeChallengeMethod() != null) {
				o.put("code_challenge_method", authzRequest.getCodeChallengeMethod().getValue());
			}
		}

		if (authzRequest.getResources() != null) {
			o.put("resource", URIUtils.toStringList(authzRequest.getResources(), true));
		}

		if (authzRequest.getPrompt() != null) {
			o.put("prompt", authzRequest.getPrompt().toStringList());
		}

		if (authzRequest.getResponseMode() != null) {
			o.put("response_mode", authzRequest.getResponseMode().getValue());
		}
		
		// OpenID-specific parameters exist only on AuthenticationRequest, so plain OAuth 2.0
		// requests get none of these keys.
		if (authzRequest instanceof AuthenticationRequest) {
			
			AuthenticationRequest authRequest = (AuthenticationRequest)authzRequest;
			
			if (authRequest.getNonce() != null) {
				o.put("nonce", authRequest.getNonce().getValue());
			}
			
			if (authRequest.getDisplay() != null) {
				o.put("display", authRequest.getDisplay().toString());
			}
			
			if (authRequest.getUILocales() != null) {
				o.put("ui_locales", LangTagUtils.toStringList(authRequest.getUILocales()));
			}
			
			if (authRequest.getOIDCClaims() != null) {
				o.put("claims", authRequest.getOIDCClaims().toJSONObject());
			}
			
			if (authRequest.getClaimsLocales() != null) {
				o.put("claims_locales", LangTagUtils.toStringList(authRequest.getClaimsLocales()));
			}
			
			if (authRequest.getPurpose() != null) {
				o.put("purpose", authRequest.getPurpose());
			}
			
			if (authRequest.getIDTokenHint() != null) {
				o.put("id_token_hint", authRequest.getIDTokenHint().serialize());
			}
			
			if (authRequest.getLoginHint() != null) {
				o.put("login_hint", authRequest.getLoginHint());
			}
			
			// A max_age of -1 means not set and is omitted; 0 is a real value and is written. The
			// parser defaults to -1 when the key is missing, so absence survives a round trip.
			if (authRequest.getMaxAge() > -1) {
				o.put("max_age", authRequest.getMaxAge());
			}
			
			if (authRequest.getACRValues() != null) {
				o.put("acr_values", Identifier.toStringList(authRequest.getACRValues()));
			}
		}
		
		// Custom parameters are added last, so a custom name that matches a key written above
		// replaces that value. Each is flattened to a single value per name, so extra values of a
		// multi-valued parameter do not survive in the JSON form.
		o.putAll(MultivaluedMapUtils.toSingleValuedMap(authzRequest.getCustomParameters()));
		
		return o;
	}
	
	
	/**
	 * Parses the specified JSON object as an authorisation request.
	 *
	 * @param jsonObject The JSON object to parse. Must not be 
	 *                   {@code null}. 
	 *	
	 * @return The authorisation request.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to
	 *                        an authorisation or authentication request.
	 */
	public static AuthorizationRequest parseAuthorizationRequest(final JSONObject jsonObject)
		throws ParseException {
		
		// response_type and client_id are read without a presence check, because toJSONObject
		// always writes them. If either is missing, the whole parse fails.
		ResponseType rt = ResponseType.parse(JSONObjectUtils.getString(jsonObject, "response_type"));
		
		ClientID clientID = new ClientID(JSONObjectUtils.getString(jsonObject, "client_id"));
		
		URI redirectURI = null;
		
		// Optional keys are looked up only when present, so absent keys stay null rather than
		// failing the parse.
		if (jsonObject.containsKey("redirect_uri")) {
			redirectURI = JSONObjectUtils.getURI(jsonObject, "redirect_uri");
		}

		Scope scope = null;
		
		if (jsonObject.containsKey("scope")) {
			scope = new Scope(JSONObjectUtils.getStringArray(jsonObject, "scope"));
		}

		List<AuthorizationDetail> authorizationDetails = null;

		if (jsonObject.containsKey("authorization_details")) {
			authorizationDetails = AuthorizationDetail.parseList(JSONArrayUtils.toJSONObjectList(JSONObjectUtils.getJSONArray(jsonObject, "authorization_details")));
		}
		
		com.nimbusds.oauth2.sdk.id.State state = null;
		
		if (jsonObject.containsKey("state")) {
			state = new com.nimbusds.oauth2.sdk.id.State(JSONObjectUtils.getString(jsonObject, "state"));
		}

		CodeChallenge codeChallenge = null;
		CodeChallengeMethod codeChallengeMethod = null;

		if (jsonObject.containsKey("code_challenge")) {
			codeChallenge = CodeChallenge.parse(JSONObjectUtils.getString(jsonObject, "code_challenge"));

			// The method is read only when a challenge is present, mirroring the serialiser; a
			// lone "code_challenge_method" key is ignored here.
			if (jsonObject.containsKey("code_challenge_method")) {
				codeChallengeMethod = CodeChallengeMethod.parse(JSONObjectUtils.getString(jsonObject, "code_challenge_method"));
			}
		}

		URI[] resources = null;

		if (jsonObject.containsKey("resource")) {
			List<URI> resourceURIs = new LinkedList<>();
			for (String uriString: JSONObjectUtils.getStringList(jsonObject, "resource")) {
				try {
					// A single malformed resource URI fails the whole parse instead of being
					// skipped.
					resourceURIs.add(new URI(uriString));
				} catch (URISyntaxException e) {
					throw new ParseException("Illegal resource URI: " + e.getMessage(), e);
				}
			}
			resources = resourceURIs.toArray(new URI[0]);
		}

		Prompt prompt = null;

		if (jsonObject.containsKey("prompt")) {
			prompt = new Prompt(JSONObjectUtils.getStringArray(jsonObject, "prompt"));
		}

		ResponseMode responseMode = null;

		if (jsonObject.containsKey("response_mode")) {
			responseMode = new ResponseMode(JSONObjectUtils.getString(jsonObject, "response_mode"));
		}

		// Whether an OpenID authentication request or a plain OAuth 2.0 request is rebuilt depends
		// only on the "openid" scope value, not on whether keys like "nonce" are present. Without
		// that scope, such keys fall through to the custom parameter loop below as plain strings.
		if (scope != null && scope.contains(new Scope.Value("openid"))) {
			
			// OpenID Connect authentication request
			
			Nonce nonce = null;
			
			if (jsonObject.containsKey("nonce")) {
				nonce = new Nonce(JSONObjectUtils.getString(jsonObject, "nonce"));
			}
			
			Display display = null;
			
			if (jsonObject.containsKey("display")) {
				display = Display.parse(JSONObjectUtils.getString(jsonObject, "display"));
			}
			
			List<LangTag> uiLocales = null;
			
			if (jsonObject.containsKey("ui_locales")) {
				
				try {
					uiLocales = LangTagUtils.parseLangTagList(JSONObjectUtils.getStringArray(jsonObject, "ui_locales"));
				} catch (LangTagException e) {
					// LangTagException is rewrapped so that the method keeps its single
					// ParseException contract.
					throw new ParseException("Invalid UI locale: " + e.getMessage(), e);
				}
			}
			
			OIDCClaimsRequest claimsRequest = null;
			
			if (jsonObject.containsKey("claims")) {				
				
				JSONObject claims = JSONObjectUtils.getJSONObject(jsonObject, "claims");
				
				claimsRequest = OIDCClaimsRequest.parse(claims);
			}
			
			List<LangTag> claimsLocales = null;

			if (jsonObject.containsKey("claims_locales")) {

				try {
					claimsLocales = LangTagUtils.parseLangTagList(JSONObjectUtils.getStringArray(jsonObject, "claims_locales"));
				} catch (LangTagException e) {
					throw new ParseException("Invalid claims locale: " + e.getMessage(), e);
				}
			}

			String purpose = null;

			if (jsonObject.containsKey("purpose")) {
				purpose = JSONObjectUtils.getString(jsonObject, "purpose");
			}

			JWT idTokenHint = null;
			
			if (jsonObject.containsKey("id_token_hint")) {
				
				try {
					idTokenHint = JWTParser.parse(JSONObjectUtils.getString(jsonObject, "id_token_hint"));
				} catch (java.text.ParseException e) {
					// The JWT parser throws java.text.ParseException; it is rewrapped so that
					// callers only deal with the OAuth 2.0 ParseException.
					throw new ParseException(e.getMessage(), e);
				}
			}
			
			String loginHint = null;
			
			if (jsonObject.containsKey("login_hint")) {
				loginHint = JSONObjectUtils.getString(jsonObject, "login_hint");
			}
			
			// -1 stands for no max_age, matching the value that toJSONObject leaves out.
			int maxAge = -1;
			
			if (jsonObject.containsKey("max_age")) {
				maxAge = JSONObjectUtils.getInt(jsonObject, "max_age");
			}
			
			List<ACR> acrValues = null;
			
			if (jsonObject.containsKey("acr_values")) {
				
				acrValues = new LinkedList<>();
				for (String v: JSONObjectUtils.getStringList(jsonObject, "acr_values")) {
					acrValues.add(new ACR(v));
				}
			}
			
			AuthenticationRequest.Builder requestBuilder =
				new AuthenticationRequest.Builder(rt, scope, clientID, redirectURI)
					.state(state)
					.nonce(nonce)
					.display(display)
					.prompt(prompt)
					.uiLocales(uiLocales)
					.claimsLocales(claimsLocales)
					.claims(claimsRequest)
					.idTokenHint(idTokenHint)
					.loginHint(loginHint)
					.maxAge(maxAge)
					.acrValues(acrValues)
					.purpose(purpose)
					.codeChallenge(codeChallenge, codeChallengeMethod)
					.resources(resources)
					.authorizationDetails(authorizationDetails)
					.responseMode(responseMode);
			
			// Every key that is not a registered authentication request parameter becomes a custom
			// parameter. This also catches custom parameters that were merged flat into the object
			// by toJSONObject. Non-string values are stored in their toString form.
			for (Map.Entry<String, Object> param: jsonObject.entrySet()) {
				
				if (AuthenticationRequest.getRegisteredParameterNames().contains(param.getKey())) {
					// skip
					continue;
				}
				
				Object value = param.getValue();
				
				// A key present with a JSON null value is dropped rather than kept as a custom
				// parameter.
				if (value == null) {
					continue;
				}
				
				requestBuilder.customParameter(param.getKey(), value.toString());
			}
			
			return requestBuilder.build();
		}
		
		// An OAuth 2.0 authorisation request
		
		AuthorizationRequest.Builder requestBuilder =
			new AuthorizationRequest.Builder(rt, clientID)
				.scope(scope)
				.authorizationDetails(authorizationDetails)
				.redirectionURI(redirectURI)
				.state(state)
				.codeChallenge(codeChallenge, codeChallengeMethod)
				.resources(resources)
				.prompt(prompt)
				.responseMode(responseMode);
		
		// Same pass-through as in the OpenID branch, but against the OAuth 2.0 registered
		// parameter names. Keys that are registered only for OpenID requests therefore end up here
		// as custom parameters.
		for (Map.Entry<String, Object> param: jsonObject.entrySet()) {
			
			if (AuthorizationRequest.getRegisteredParameterNames().contains(param.getKey())) {
				// skip
				continue;
			}
			
			Object value = param.getValue();
			
			if (value == null) {
				continue;
			}
			
			requestBuilder.customParameter(param.getKey(), value.toString());
		}
		
		return requestBuilder.build();
	}
	
	
	/**
	 * Gets this authorisation session as a {@code JSONObject}.
	 *
	 * @param includeMetadata {@code true} to include the issuer and
	 *                        tenant ID.
	 *
	 * @return This authorisation session in JSON object format.
	 */
	public JSONObject toJSONObject(final boolean includeMetadata) {
		
		JSONObject o = new JSONObject();
		
		// Issuer and tenant ID are written only on request. toString includes them, while the
		// JAX-RS response leaves them out.
		if (includeMetadata) {
			
			if (issuer != null) {
				o.put("iss", issuer.getValue());
			}

			if (tenantID != null) {
				o.put("tid", tenantID.getValue());
			}
		}
		
		// The enum name is lowercased, so the stored value is "auth" or "consent".
		o.put("state", state.toString().toLowerCase());
		
		// The request is nested under "auth_req" instead of being merged flat, so its "state"
		// parameter cannot clash with the session "state" above.
		o.put("auth_req", toJSONObject(authzRequest));
		
		if (subjectSID != null) {
			o.put("sub_sid", subjectSID.toString());
		}
		
		if (impersonatedSubject != null) {
			o.put("impersonated_sub", impersonatedSubject.getValue());
		}
		
		if (data != null) {
			o.put("data", data);
		}
		
		return o;
	}
	
	
	/**
	 * Gets this authorisation session as {@code String}.
	 *
	 * @return This authorisation session as a JSON object string.
	 */
	@Override
	public String toString() {
		// Includes issuer and tenant ID, unlike the JAX-RS response.
		return toJSONObject(true).toJSONString();
	}
	
	
	/**
	 * Returns this authorisation session as a JAX-RS response.
	 *
	 * @return The equivalent JAX-RS response.
	 */
	public Response toJAXRSResponse() {
		
		// Built with includeMetadata false, so "iss" and "tid" never appear in this response body.
		return Response
			.status(Response.Status.OK)
			.type("application/json")
			.entity(toJSONObject(false).toJSONString())
			.build();
	}
	
	
	/**
	 * Parses the OpenID Provider (OP) issuer identifier from the
	 * specified JSON object representation of an authorisation session.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The OpenID Provider (OP) issuer identifier, {@code null}
	 *         if none.
	 *
	 * @throws ParseException If the issuer identifier could not be
	 *                        parsed.
	 */
	protected static @Nullable Issuer parseIssuer(final JSONObject jsonObject)
		throws ParseException {
		
		// A missing key and a key with a JSON null value are both treated as no issuer.
		if (jsonObject.get("iss") == null) {
			return null;
		}
		
		return new Issuer(JSONObjectUtils.getString(jsonObject, "iss"));
	}


	/**
	 * Parses the tenant ID from the specified JSON object
	 * representation of an authorisation session.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The tenant identifier, {@code null} if none.
	 *
	 * @throws ParseException If the tenant identifier could not be
	 *                        parsed.
	 */
	protected static @Nullable TID parseTenantID(final JSONObject jsonObject)
		throws ParseException {
		
		// A missing key and a key with a JSON null value both yield no tenant ID.
		if (jsonObject.get("tid") == null) {
			return null;
		}
		
		return new TID(JSONObjectUtils.getString(jsonObject, "tid"));
	}


	/**
	 * Parses the impersonated subject from the specified JSON object
	 * representation of an authorisation session.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The impersonated subject, {@code null} if none.
	 *
	 * @throws ParseException If the subject couldn't be parsed.
	 */
	protected static @Nullable Subject parseImpersonatedSubject(final JSONObject jsonObject)
		throws ParseException {
		
		// A missing key and a key with a JSON null value both yield no impersonated subject.
		if (jsonObject.get("impersonated_sub") == null) {
			return null;
		}
		
		return new Subject(JSONObjectUtils.getString(jsonObject, "impersonated_sub"));
	}
	
	
	/**
	 * Parses the subject HTTP session ID (SID) from the specified JSON
	 * object representation of an authorisation session.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The subject HTTP session ID, {@code null} if none.
	 *
	 * @throws ParseException If the session ID couldn't be parsed.
	 */
	protected static @Nullable SID parseSubjectSID(final JSONObject jsonObject)
		throws ParseException {
		
		// A missing key and a key with a JSON null value both yield no session ID.
		if (jsonObject.get("sub_sid") == null) {
			return null;
		}
		
		return new SID(JSONObjectUtils.getString(jsonObject, "sub_sid"));
	}
}
