package com.nimbusds.openid.connect.provider.ciba.sessions;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.spi.grants.AccessTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.ClaimsSpec;
import com.nimbusds.openid.connect.provider.spi.grants.IDTokenSpec;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * CIBA authorisation, submitted by the authentication device (or its
 * backend) to the CIBA sessions endpoint once the end-user has been
 * authenticated and has consented.
 *
 * <p>Example JSON object:
 *
 * <pre>
 * {
 *   "sub"          : "alice",
 *   "auth_time"    : 1700000000,
 *   "acr"          : "https://loa.example.com/basic",
 *   "amr"          : [ "pwd" ],
 *   "scope"        : [ "openid", "email" ],
 *   "claims"       : [ "email", "email_verified" ],
 *   "access_token" : { "lifetime" : 600 },
 *   "id_token"     : { "lifetime" : 300 }
 * }
 * </pre>
 *
 * @param sub             The subject.
 * @param subjectSID      The NIA subject session ID, {@code null} if
 *                        none.
 * @param authTime        The authentication time, {@code null} if not
 *                        specified.
 * @param acr             The ACR, {@code null} if not specified.
 * @param amrList         The AMR list, {@code null} if not specified.
 * @param scope           The authorised scope, {@code null} if none.
 * @param claimsSpec      The claims spec.
 * @param idTokenSpec     The ID token spec.
 * @param accessTokenSpec The access token spec.
 * @param data            Optional data, {@code null} if none.
 */
@Immutable
public record CIBAAuthorization(Subject sub,
				@Nullable SID subjectSID,
				@Nullable Instant authTime,
				@Nullable ACR acr,
				@Nullable List<AMR> amrList,
				@Nullable Scope scope,
				ClaimsSpec claimsSpec,
				IDTokenSpec idTokenSpec,
				AccessTokenSpec accessTokenSpec,
				@Nullable JSONObject data) {
	
	
	/**
	 * Parses a CIBA authorisation from the specified JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The CIBA authorisation.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static CIBAAuthorization parse(final JSONObject jsonObject)
		throws ParseException {
		
		SID sid = null;
		if (jsonObject.get("sid") != null) {
			sid = new SID(JSONObjectUtils.getString(jsonObject, "sid"));
		}
		
		Subject sub = null;
		if (jsonObject.get("sub") != null) {
			sub = new Subject(JSONObjectUtils.getString(jsonObject, "sub"));
		} else if (sid == null) {
			throw new ParseException("Missing sub or sid");
		}
		
		Instant authTime = null;
		if (jsonObject.get("auth_time") != null) {
			authTime = Instant.ofEpochSecond(JSONObjectUtils.getLong(jsonObject, "auth_time"));
		}
		
		ACR acr = null;
		if (jsonObject.get("acr") != null) {
			acr = new ACR(JSONObjectUtils.getString(jsonObject, "acr"));
		}
		
		List<AMR> amrList = null;
		if (jsonObject.get("amr") != null) {
			amrList = new ArrayList<>();
			for (String v: JSONObjectUtils.getStringList(jsonObject, "amr")) {
				amrList.add(new AMR(v));
			}
		}
		
		Scope scope = null;
		if (jsonObject.get("scope") != null) {
			scope = new Scope(JSONObjectUtils.getStringArray(jsonObject, "scope"));
		}
		
		ClaimsSpec claimsSpec = ClaimsSpec.parse(jsonObject);
		
		IDTokenSpec idTokenSpec;
		if (jsonObject.get("id_token") != null) {
			JSONObject idTokenJSON = JSONObjectUtils.getJSONObject(jsonObject, "id_token");
			if (! idTokenJSON.containsKey("issue")) {
				idTokenJSON.put("issue", true);
			}
			idTokenSpec = IDTokenSpec.parse(idTokenJSON);
		} else {
			idTokenSpec = new IDTokenSpec(true, 0L, null, null, null, null);
		}
		
		AccessTokenSpec accessTokenSpec;
		if (jsonObject.get("access_token") != null) {
			JSONObject atJSON = JSONObjectUtils.getJSONObject(jsonObject, "access_token");
			if (jsonObject.get("audience") != null) {
				atJSON.put("audience", Audience.toStringList(Audience.create(JSONObjectUtils.getStringList(jsonObject, "audience"))));
			}
			accessTokenSpec = AccessTokenSpec.parse(atJSON);
		} else {
			accessTokenSpec = new AccessTokenSpec();
		}
		
		JSONObject data = null;
		if (jsonObject.get("data") != null) {
			data = JSONObjectUtils.getJSONObject(jsonObject, "data");
		}
		
		return new CIBAAuthorization(sub, sid, authTime, acr, amrList, scope, claimsSpec, idTokenSpec, accessTokenSpec, data);
	}
	
	
	/**
	 * Parses a CIBA authorisation from the specified JSON object string.
	 *
	 * @param json The JSON object string. Must not be {@code null}.
	 *
	 * @return The CIBA authorisation.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static CIBAAuthorization parse(final String json)
		throws ParseException {
		
		return parse(JSONObjectUtils.parse(json));
	}
}
