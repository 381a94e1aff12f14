package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.GrantType;

import java.util.LinkedList;
import java.util.List;

import net.minidev.json.JSONObject;

/**
 * Token endpoint log helpers.
 */
public final class LogUtils {
	
	
	/**
	 * Abbreviates the specified grant type for logging, URN grant types
	 * are reduced to their last segment, e.g. {@code jwt-bearer}.
	 *
	 * @param grantType The grant type, {@code null} if none.
	 *
	 * @return The abbreviated grant type.
	 */
	public static String abbreviate(final GrantType grantType) {
		
		if (grantType == null) {
			return "none";
		}
		String value = grantType.getValue();
		int pos = value.lastIndexOf(':');
		return pos >= 0 && pos < value.length() - 1 ? value.substring(pos + 1) : value;
	}
	
	
	/**
	 * Creates a log parameter listing the token types in the specified
	 * token response, e.g. {@code access_token(Bearer),refresh_token}.
	 *
	 * @param response The access token response. Must not be
	 *                 {@code null}.
	 *
	 * @return The log parameter.
	 */
	public static String createTokenTypesLogParameter(final AccessTokenResponse response) {
		
		JSONObject o = response.toJSONObject();
		
		List<String> types = new LinkedList<>();
		if (o.get("access_token") != null) {
			types.add("access_token(" + o.get("token_type") + ")");
		}
		if (o.get("refresh_token") != null) {
			types.add("refresh_token");
		}
		if (o.get("id_token") != null) {
			types.add("id_token");
		}
		return types.isEmpty() ? "none" : String.join(",", types);
	}
	
	
	private LogUtils() {}
}
