package com.nimbusds.openid.connect.provider.authz.messages.in;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.common.WebAPIMessage;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation session start request.
 *
 * <p>Example JSON object:
 *
 * <pre>
 * {
 *   "query" : "response_type=code&client_id=client-1&state=c89f9ed6...",
 *   "sub_sid" : "...",
 *   "data" : {}    
 * }
 * </pre>
 */
@Immutable
public final class AuthorizationSessionStartRequest extends WebAPIMessage {
	
	
	/**
	 * The URI query string.
	 */
	private final String queryString;
	
	
	/**
	 * The optional authenticated subject session ID.
	 */
	private final SID subjectSID;
	
	
	/**
	 * Optional additional data.
	 */
	private final JSONObject data;
	
	
	/**
	 * The redirect URI template parameter, {@code null} if none.
	 */
	private final @Nullable String redirectURITemplateParam;
	
	
	/**
	 * The user agent fingerprint, {@code null} if none.
	 */
	private final @Nullable Base64URL uaFingerprint;
	
	
	/**
	 * Creates a new authorisation session start request.
	 *
	 * @param queryString The URI query string (after the {@code ?} 
	 *                    separator). Must not be {@code null}.
	 * @param subjectSID  The optional authenticated subject session ID,
	 *                    {@code null} if not provided.
	 */
	@Deprecated
	public AuthorizationSessionStartRequest(final String queryString, final SID subjectSID) {
		// The old two-argument form keeps working by passing no additional data.
		this(queryString, subjectSID, null);
	}

	/**
	 * Creates a new authorisation session start request.
	 *
	 * @param queryString The URI query string (after the {@code ?} separator). Must not be {@code null}.
	 * @param subjectSID  The optional authenticated subject session ID, {@code null} if not provided.
	 * @param data        Optional additional data, {@code null} if not provided.
	 */
	public AuthorizationSessionStartRequest(final String queryString, final SID subjectSID, JSONObject data) {
		this(queryString, subjectSID, null, null, data);
	}
	
	
	/**
	 * Creates a new authorisation session start request.
	 *
	 * @param queryString              The authorisation request query
	 *                                 string. Must not be {@code null}.
	 * @param subjectSID               The subject session ID,
	 *                                 {@code null} if none.
	 * @param redirectURITemplateParam The redirect URI template
	 *                                 parameter, {@code null} if none.
	 * @param uaFingerprint            The user agent fingerprint,
	 *                                 {@code null} if none.
	 * @param data                     Optional data, {@code null} if
	 *                                 none.
	 */
	public AuthorizationSessionStartRequest(final String queryString,
						final SID subjectSID,
						final @Nullable String redirectURITemplateParam,
						final @Nullable Base64URL uaFingerprint,
						final JSONObject data) {

		if (queryString == null)
			throw new IllegalArgumentException("The query string must not be null");

		this.queryString = queryString;

		this.subjectSID = subjectSID;

		this.redirectURITemplateParam = redirectURITemplateParam;

		this.uaFingerprint = uaFingerprint;

		this.data = data;
	}
	
	
	/**
	 * Gets the URI query string.
	 *
	 * @return The URI query string (after the {@code ?} separator).
	 */
	public String getURIQueryString() {
	
		return queryString;
	}
	
	
	/**
	 * Gets the optional authenticated subject session ID.
	 *
	 * @return The authenticated subject session ID, {@code null} if not 
	 *         provided.
	 */
	public SID getSubjectSID() {
	
		return subjectSID;
	}


	/**
	 * Returns the redirect URI template parameter.
	 *
	 * @return The parameter, {@code null} if none.
	 */
	public @Nullable String getRedirectURITemplateParam() {

		return redirectURITemplateParam;
	}


	/**
	 * Returns the user agent fingerprint.
	 *
	 * @return The fingerprint, {@code null} if none.
	 */
	public @Nullable Base64URL getUAFingerprint() {

		return uaFingerprint;
	}


	/**
	 * Gets the optional additional data.
	 *
	 * @return The additional data, {@code null} if not specified.
	 */
	public JSONObject getData() {

		return data;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
	
		JSONObject o = new JSONObject();
		
		o.put("query", queryString);
		
		if (subjectSID != null) {

			o.put("sub_sid", subjectSID.toString());
		}

		if (redirectURITemplateParam != null) {
			o.put("redirect_uri_template_param", redirectURITemplateParam);
		}

		if (uaFingerprint != null) {
			o.put("ua_fpt", uaFingerprint.toString());
		}

		if (data != null) {
			o.put("data", data);
		}

		return o;
	}
	
	
	/**
	 * Parses an authorisation session start request from the specified 
	 * JSON object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be 
	 *                   {@code null}.
	 *
	 * @return The authorisation session start request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AuthorizationSessionStartRequest parse(final JSONObject jsonObject)
		throws ParseException {
		
		String queryString = JSONObjectUtils.getString(jsonObject, "query");
		
		// A leading "?" is accepted, so "?response_type=code" and "response_type=code" are stored
		// the same way.
		if (queryString.startsWith("?"))
			queryString = queryString.substring(1);
		
		SID subjectSID = null;

		// Both a missing "sub_sid" and an explicit JSON null mean no subject session.
		if (jsonObject.get("sub_sid") != null) {
			subjectSID = new SID(JSONObjectUtils.getString(jsonObject, "sub_sid"));
		}

		JSONObject data = null;

		// A JSON null "data" is treated as absent. A non-object value makes parsing fail.
		if (jsonObject.get("data") != null) {
			data = JSONObjectUtils.getJSONObject(jsonObject, "data");
		}

		String redirectURITemplateParam = JSONObjectUtils.getString(jsonObject, "redirect_uri_template_param", null);

		Base64URL uaFingerprint = null;

		if (jsonObject.get("ua_fpt") != null) {
			uaFingerprint = new Base64URL(JSONObjectUtils.getString(jsonObject, "ua_fpt"));
		}

		return new AuthorizationSessionStartRequest(queryString, subjectSID, redirectURITemplateParam, uaFingerprint, data);
	}
	
	
	/**
	 * Parses an authorisation session start request from the specified 
	 * JSON object string.
	 *
	 * @param jsonObjectString The JSON object string to parse. Must not 
	 *                         be {@code null}.
	 *
	 * @return The authorisation session start request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AuthorizationSessionStartRequest parse(final String jsonObjectString)
		throws ParseException {
	
		return AuthorizationSessionStartRequest.parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
