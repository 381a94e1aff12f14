// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.rar;

import java.util.*;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;

/** Authorisation detail (RFC 9396): a JSON object with a required "type" and any other members. */
public final class AuthorizationDetail {

	private final AuthorizationType type;
	private final JSONObject jsonObject;

	public AuthorizationDetail(final JSONObject jsonObject) throws ParseException {
		Object t = jsonObject.get("type");
		if (!(t instanceof String) || ((String) t).isBlank())
			throw new ParseException("Missing or invalid authorization details type", OAuth2Error.INVALID_AUTHORIZATION_DETAILS.setDescription("Missing or invalid type"));
		this.type = new AuthorizationType((String) t);
		this.jsonObject = new JSONObject(jsonObject);
	}

	public AuthorizationType getType() { return type; }

	public JSONObject toJSONObject() { return new JSONObject(jsonObject); }

	public static AuthorizationDetail parse(final JSONObject o) throws ParseException { return new AuthorizationDetail(o); }

	public static List<AuthorizationDetail> parseList(final List<JSONObject> list) throws ParseException {
		if (list == null) return null;
		List<AuthorizationDetail> out = new ArrayList<>(list.size());
		for (JSONObject o : list) out.add(parse(o));
		return out;
	}

	/** Parses the authorization_details parameter, a JSON array of objects. */
	public static List<AuthorizationDetail> parseList(final String json) throws ParseException {
		try {
			List<AuthorizationDetail> out = parseList(JSONArrayUtils.toJSONObjectList(JSONArrayUtils.parse(json)));
			if (out.isEmpty()) throw new ParseException("Empty authorization details");
			return out;
		} catch (ParseException e) {
			throw new ParseException("Invalid authorization_details parameter: " + e.getMessage(),
				OAuth2Error.INVALID_AUTHORIZATION_DETAILS.setDescription("Invalid authorization details: " + e.getMessage()), e);
		}
	}

	public static JSONArray toJSONArray(final List<AuthorizationDetail> details) {
		JSONArray a = new JSONArray();
		if (details != null) for (AuthorizationDetail d : details) a.add(d.toJSONObject());
		return a;
	}

	public static String toJSONString(final List<AuthorizationDetail> details) { return toJSONArray(details).toJSONString(); }

	@Override
	public boolean equals(final Object o) { return o instanceof AuthorizationDetail && jsonObject.equals(((AuthorizationDetail) o).jsonObject); }

	@Override
	public int hashCode() { return jsonObject.hashCode(); }

	@Override
	public String toString() { return jsonObject.toJSONString(); }
}
