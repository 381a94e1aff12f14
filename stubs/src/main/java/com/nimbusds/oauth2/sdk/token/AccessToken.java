// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import java.util.Objects;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

/** Base of access tokens: value, type, optional lifetime (seconds, 0 = unspecified), scope and issued token type. */
public abstract class AccessToken extends Token {

	private static final long serialVersionUID = 1L;

	private final AccessTokenType type;
	private final long lifetime;
	private final Scope scope;
	private final TokenTypeURI issuedTokenType;

	protected AccessToken(final AccessTokenType type, final int byteLength, final long lifetime, final Scope scope) {
		super(byteLength);
		this.type = Objects.requireNonNull(type);
		this.lifetime = lifetime;
		this.scope = scope;
		this.issuedTokenType = null;
	}

	protected AccessToken(final AccessTokenType type, final String value) { this(type, value, 0L, null); }

	protected AccessToken(final AccessTokenType type, final String value, final long lifetime, final Scope scope) {
		this(type, value, lifetime, scope, null);
	}

	protected AccessToken(final AccessTokenType type, final String value, final long lifetime, final Scope scope, final TokenTypeURI issuedTokenType) {
		super(value);
		this.type = Objects.requireNonNull(type);
		this.lifetime = lifetime;
		this.scope = scope;
		this.issuedTokenType = issuedTokenType;
	}

	public AccessTokenType getType() { return type; }

	public long getLifetime() { return lifetime; }

	public Scope getScope() { return scope; }

	/** Token response members: access_token, token_type, expires_in, scope, issued_token_type. */
	@Override
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("access_token", getValue());
		o.put("token_type", type.getValue());
		if (lifetime > 0) o.put("expires_in", lifetime);
		if (scope != null) o.put("scope", scope.toString());
		if (issuedTokenType != null) o.put("issued_token_type", issuedTokenType.getValue());
		return o;
	}

	/** Parses a Bearer or DPoP access token from token response members. */
	public static AccessToken parse(final JSONObject o) throws ParseException {
		String type = JSONObjectUtils.getString(o, "token_type");
		if (AccessTokenType.DPOP.getValue().equalsIgnoreCase(type)) return DPoPAccessToken.parse(o);
		if (AccessTokenType.BEARER.getValue().equalsIgnoreCase(type)) return BearerAccessToken.parse(o);
		throw new ParseException("Unsupported token_type: " + type);
	}

	static long parseLifetime(final JSONObject o) throws ParseException {
		Object v = o.get("expires_in");
		if (v == null) return 0L;
		if (v instanceof Number) return ((Number) v).longValue();
		if (v instanceof String) {
			try {
				return Long.parseLong((String) v);
			} catch (NumberFormatException e) {
				throw new ParseException("Invalid expires_in parameter");
			}
		}
		throw new ParseException("Invalid expires_in parameter");
	}

	static TokenTypeURI parseIssuedTokenType(final JSONObject o) throws ParseException {
		String s = JSONObjectUtils.getString(o, "issued_token_type", null);
		return s != null ? TokenTypeURI.parse(s) : null;
	}

	/** Extracts the token value from an Authorization header of the given scheme. */
	static String parseValue(final String header, final AccessTokenType type, final TokenSchemeError missing, final TokenSchemeError invalid) throws ParseException {
		if (header == null || header.isBlank()) throw new ParseException("Missing HTTP Authorization header", missing);
		String[] parts = header.trim().split("\\s+", 2);
		if (!parts[0].equalsIgnoreCase(type.getValue())) throw new ParseException("Token type must be " + type, invalid);
		if (parts.length < 2 || parts[1].isBlank()) throw new ParseException("The token value must not be empty", invalid);
		return parts[1].trim();
	}
}
