package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A decorated authorisation (or authentication) response.
 */
@Immutable
public final class DecoratedAuthorizationResponse extends MessageWithDetails {


	/**
	 * URI based response modes.
	 */
	public static final Set<ResponseMode> URI_BASED_RESPONSE_MODES = Set.of(
		ResponseMode.QUERY,
		ResponseMode.QUERY_JWT,
		ResponseMode.FRAGMENT,
		ResponseMode.FRAGMENT_JWT);


	/**
	 * Form POST based response modes.
	 */
	public static final Set<ResponseMode> FORM_POST_BASED_RESPONSE_MODES = Set.of(
		ResponseMode.FORM_POST,
		ResponseMode.FORM_POST_JWT);


	/**
	 * Message type {@code response}.
	 */
	public static final String TYPE = "response";


	/**
	 * The wrapped authorisation response.
	 */
	private final AuthorizationResponse authzResponse;


	/**
	 * The subject SID, {@code null} if not applicable.
	 */
	private final @Nullable SID subjectSID;


	/**
	 * Creates a new decorated authorisation (or authentication)
	 * response.
	 *
	 * @param authzResponse  The authorisation response. Must not be
	 *                       {@code null}.
	 * @param subjectSID     The subject SID, {@code null} if not
	 *                       applicable.
	 * @param subjectSession The subject session SID and object, {@code
	 *                       null} if not applicable.
	 * @param clientInfo     The client information, {@code null} if not
	 *                       applicable.
	 * @param data           The additional associated data, {@code null}
	 *                       if not applicable.
	 */
	public DecoratedAuthorizationResponse(final AuthorizationResponse authzResponse,
					      final @Nullable SID subjectSID,
					      final Map.Entry<SID, SubjectSession> subjectSession,
					      final @Nullable OIDCClientInformation clientInfo,
					      final @Nullable JSONObject data) {
		
		super(TYPE, subjectSession, clientInfo, data);
		
		assert authzResponse != null;
		this.authzResponse = authzResponse;
		
		this.subjectSID = subjectSID;
	}


	/**
	 * Gets the wrapped authorisation response.
	 *
	 * @return The wrapped authorisation response.
	 */
	public AuthorizationResponse getWrappedAuthorizationResponse() {

		return authzResponse;
	}


	/**
	 * Gets the wrapped authentication success response.
	 *
	 * @return The wrapped authentication success response.
	 */
	public AuthenticationSuccessResponse getWrappedAuthenticationSuccessResponse() {

		// The cast only holds when the wrapped response is an authentication response; a plain
		// OAuth 2.0 response throws ClassCastException here. toSuccessResponse fails too if the
		// response is an error.
		return ((AuthenticationResponse) authzResponse).toSuccessResponse();
	}
	
	
	/**
	 * Gets the subject SID.
	 *
	 * @return The subject SID, {@code null} if not applicable.
	 */
	public @Nullable SID getSubjectSID() {

		return subjectSID;
	}


	/**
	 * {@inheritDoc}
	 *
	 * <p>Example return JSON object:
	 *
	 * <pre>
	 * {
	 *   "type" : "response",
	 *   "mode" : "fragment",
	 *   "parameters" : {
	 *     "uri" : "https://example.com/cb#access_token=2YiagJIBHsa1lBjecCOlKI&token_type=example&expires_in=3600",
	 *   },
	 *   "sub_sid": "abc-def",
	 *   "data" : {
	 *     "foo" : "bar",
	 *     "three" : 3
	 *   }
	 * }
	 * </pre>
	 *
	 * The data property is the additional associated data, if any.
	 *
	 * @see #TYPE
	 */
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = super.toJSONObject();
		
		// The mode decides the "parameters" shape: a full redirect URI for query and fragment
		// modes, a bare URI plus "form" for form post, and flat top-level parameters for any other
		// mode. parse must read each shape back the same way.
		ResponseMode responseMode = authzResponse.impliedResponseMode();
		
		o.put("mode", responseMode.getValue());
		
		JSONObject params = new JSONObject();
		
		if (URI_BASED_RESPONSE_MODES.contains(responseMode)) {
			
			params.put("uri", authzResponse.toURI().toString());
			
		} else if (FORM_POST_BASED_RESPONSE_MODES.contains(responseMode)) {
			
			params.put("uri", authzResponse.getRedirectionURI().toString());
			
			JSONObject form = new JSONObject();
			// Multi-valued parameters collapse to one value each, so only one value per name
			// reaches the form.
			form.putAll(MultivaluedMapUtils.toSingleValuedMap(authzResponse.toParameters()));
			params.put("form", form);
			
		} else {
			params.put("uri", authzResponse.getRedirectionURI().toString());
			
			// Parameters sit beside "uri" in the same object. A parameter named "uri" would
			// overwrite the redirection URI.
			for (Map.Entry<String, String> p: MultivaluedMapUtils.toSingleValuedMap(authzResponse.toParameters()).entrySet()) {
				
				// expires_in is emitted as a JSON number, e.g. "3600" becomes 3600. A non-numeric
				// value throws NumberFormatException here.
				if (p.getKey().equalsIgnoreCase("expires_in")) {
					params.put(p.getKey(), Long.valueOf(p.getValue()));
				} else {
					params.put(p.getKey(), p.getValue());
				}
			}
		}
		
		o.put("parameters", params);
		
		if (subjectSID != null) {
			o.put("sub_sid", subjectSID.toString());
		}
		
		return o;
	}


	/**
	 * Parses a decorated authorisation (or authentication) response from
	 * the specified JSON object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The decorated authorisation (or authentication) response.
	 *
	 * @throws ParseException If parsing failed.
	 *
	 * @see #toJSONObject()
	 */
	public static DecoratedAuthorizationResponse parse(final JSONObject jsonObject)
		throws ParseException {
		
		if (! JSONObjectUtils.getString(jsonObject, "type").equals(TYPE)) {
			throw new ParseException("Invalid message type, must be " + TYPE);
		}
		
		// An unknown mode is not rejected here; it falls through to the flat-parameter branch
		// below.
		ResponseMode responseMode = new ResponseMode(JSONObjectUtils.getString(jsonObject, "mode"));
		
		JSONObject params = JSONObjectUtils.getJSONObject(jsonObject, "parameters");
		
		AuthenticationResponse oidcResponse;
		
		if (URI_BASED_RESPONSE_MODES.contains(responseMode)) {
			URI uri = JSONObjectUtils.getURI(params, "uri");
			oidcResponse = AuthenticationResponseParser.parse(uri);
		}
		else if (FORM_POST_BASED_RESPONSE_MODES.contains(responseMode)) {
			URI uri = JSONObjectUtils.getURI(params, "uri");
			JSONObject form = JSONObjectUtils.getJSONObject(params, "form");
			
			Map<String, List<String>> formParams = new HashMap<>();
			
			for (String key: form.keySet()) {
				// Every value is stringified, so numbers read back as text, e.g. 3600 becomes
				// "3600".
				formParams.put(key, Collections.singletonList(form.get(key).toString()));
			}
			
			oidcResponse = AuthenticationResponseParser.parse(uri, formParams);
		}
		else {
			URI uri = JSONObjectUtils.getURI(params, "uri");
			Map<String, List<String>> jsonParams = new HashMap<>();
			
			// All keys in "parameters" are passed as response parameters, including "uri" and the
			// numeric expires_in, which becomes the string "3600".
			for (String key: params.keySet()) {
				jsonParams.put(key, Collections.singletonList(params.get(key).toString()));
			}
			
			oidcResponse = AuthenticationResponseParser.parse(uri, jsonParams);
		}
		
		AuthorizationResponse authzResponse;
		
		// Only these two outcomes exist, so the casts match indicatesSuccess.
		if (oidcResponse.indicatesSuccess()) {
			authzResponse = (AuthenticationSuccessResponse) oidcResponse;
		} else {
			authzResponse = (AuthorizationErrorResponse) oidcResponse;
		}
		
		SID subSID = null;
		
		if (jsonObject.containsKey("sub_sid")) {
			subSID = new SID(JSONObjectUtils.getString(jsonObject, "sub_sid"));
		}
		
		Map.Entry<SID, SubjectSession> subjectSessionEntry = null;
		
		if (jsonObject.containsKey("sub_session")) {

			JSONObject subSession = JSONObjectUtils.getJSONObject(jsonObject, "sub_session");
			// The session object carries its own SID under "sid"; the pair's key is taken from
			// there, and the whole object is parsed as the session.
			subjectSessionEntry = new ImmutablePair<>(
				new SID(JSONObjectUtils.getString(subSession, "sid")), 
				SubjectSession.parse(subSession));
		}
		
		OIDCClientInformation clientInfo = null;
		
		if (jsonObject.containsKey("client")) {
			
			JSONObject clientJSONObject = JSONObjectUtils.getJSONObject(jsonObject, "client");
			
			// The client digest writes the display name as "name". It is copied to "client_name"
			// so the metadata parser picks it up. The "name" key itself stays in the object.
			if (clientJSONObject.containsKey("name")) {
				clientJSONObject.put("client_name", clientJSONObject.get("name"));
			}
			
			// The digest writes scope as a JSON array. The metadata parser expects a
			// space-separated string, so it is rejoined here.
			if (clientJSONObject.containsKey("scope")) {
				clientJSONObject.put("scope", new Scope(JSONObjectUtils.getStringArray(clientJSONObject, "scope")).toString());
			}
			
			clientInfo = OIDCClientInformation.parse(clientJSONObject);
		}
		
		JSONObject data = null;
		
		if (jsonObject.containsKey("data")) {
			data = JSONObjectUtils.getJSONObject(jsonObject, "data");
		}
		
		return new DecoratedAuthorizationResponse(authzResponse, subSID, subjectSessionEntry, clientInfo, data);
	}


	/**
	 * Parses a decorated authorisation (or authentication) response from
	 * the specified JSON string.
	 *
	 * @param json The JSON string to parse. The JSON object must not be
	 *             {@code null}
	 *
	 * @return The decorated authorisation (or authentication) response.
	 *
	 * @throws ParseException If parsing failed.
	 *
	 * @see #toJSONObject()
	 */
	public static DecoratedAuthorizationResponse parse(final String json)
		throws ParseException {

		return parse(JSONObjectUtils.parse(json));
	}
}
