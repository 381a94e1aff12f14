// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.util.*;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.token.Tokens;

/** Access token response (RFC 6749 section 5.1); unknown members are kept as custom parameters. */
public class AccessTokenResponse extends TokenResponse implements SuccessResponse {

	private final Tokens tokens;
	private final Map<String, Object> customParams;

	public AccessTokenResponse(final Tokens tokens) { this(tokens, null); }

	public AccessTokenResponse(final Tokens tokens, final Map<String, Object> customParams) {
		this.tokens = Objects.requireNonNull(tokens);
		this.customParams = customParams != null ? new LinkedHashMap<>(customParams) : new LinkedHashMap<>();
	}

	@Override
	public boolean indicatesSuccess() { return true; }

	public Tokens getTokens() { return tokens; }

	public Map<String, Object> getCustomParameters() { return customParams; }

	public JSONObject toJSONObject() {
		JSONObject o = tokens.toJSONObject();
		customParams.forEach(o::put);
		return o;
	}

	@Override
	public HTTPResponse toHTTPResponse() {
		HTTPResponse r = new HTTPResponse(HTTPResponse.SC_OK);
		r.setHeader("Content-Type", HTTPResponse.JSON_CONTENT_TYPE);
		r.setCacheControl("no-store");
		r.setPragma("no-cache");
		r.setContent(toJSONObject().toJSONString());
		return r;
	}

	public static AccessTokenResponse parse(final JSONObject o) throws ParseException {
		Tokens tokens = Tokens.parse(o);
		Set<String> known = tokens.toJSONObject().keySet();
		Map<String, Object> custom = new LinkedHashMap<>();
		o.forEach((k, v) -> { if (!known.contains(k) && !"expires_in".equals(k) && !"scope".equals(k)) custom.put(k, v); });
		return new AccessTokenResponse(tokens, custom);
	}

	public static AccessTokenResponse parse(final HTTPResponse r) throws ParseException {
		if (r.getStatusCode() != HTTPResponse.SC_OK) throw new ParseException("Unexpected HTTP status code " + r.getStatusCode() + ", must be 200");
		return parse(r.getBodyAsJSONObject());
	}
}
