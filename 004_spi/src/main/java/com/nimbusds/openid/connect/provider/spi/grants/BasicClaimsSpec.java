package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Basic OpenID claims specification: the names of the authorised claims
 * and any preset claims for the ID token and UserInfo response.
 *
 * <p>Example JSON object members:
 *
 * <pre>
 * {
 *   "claims"        : [ "email", "email_verified" ],
 *   "preset_claims" : { "id_token" : { }, "userinfo" : { } },
 *   "claims_data"   : { }
 * }
 * </pre>
 */
@Immutable
public class BasicClaimsSpec {


	/**
	 * The names of the authorised claims.
	 */
	private final Set<String> names;


	/**
	 * The preset ID token claims, {@code null} if none.
	 */
	private final @Nullable JSONObject presetIDTokenClaims;


	/**
	 * The preset UserInfo claims, {@code null} if none.
	 */
	private final @Nullable JSONObject presetUserInfoClaims;


	/**
	 * Optional data for the claims sources, {@code null} if none.
	 */
	private final @Nullable JSONObject data;


	/**
	 * Creates a new basic claims specification with no claims.
	 */
	public BasicClaimsSpec() {
		this(null);
	}


	/**
	 * Creates a new basic claims specification.
	 *
	 * @param names The names of the authorised claims, {@code null} if
	 *              none.
	 */
	public BasicClaimsSpec(final @Nullable Set<String> names) {
		this(names, null, null);
	}


	/**
	 * Creates a new basic claims specification.
	 *
	 * @param names                The names of the authorised claims,
	 *                             {@code null} if none.
	 * @param presetIDTokenClaims  The preset ID token claims,
	 *                             {@code null} if none.
	 * @param presetUserInfoClaims The preset UserInfo claims,
	 *                             {@code null} if none.
	 */
	public BasicClaimsSpec(final @Nullable Set<String> names,
			       final @Nullable JSONObject presetIDTokenClaims,
			       final @Nullable JSONObject presetUserInfoClaims) {
		this(names, presetIDTokenClaims, presetUserInfoClaims, null);
	}


	/**
	 * Creates a new basic claims specification.
	 *
	 * @param names                The names of the authorised claims,
	 *                             {@code null} if none.
	 * @param presetIDTokenClaims  The preset ID token claims,
	 *                             {@code null} if none.
	 * @param presetUserInfoClaims The preset UserInfo claims,
	 *                             {@code null} if none.
	 * @param data                 Optional data for the claims sources,
	 *                             {@code null} if none.
	 */
	public BasicClaimsSpec(final @Nullable Set<String> names,
			       final @Nullable JSONObject presetIDTokenClaims,
			       final @Nullable JSONObject presetUserInfoClaims,
			       final @Nullable JSONObject data) {
		this.data = data;
		this.names = names != null ? Collections.unmodifiableSet(new LinkedHashSet<>(names)) : Collections.emptySet();
		this.presetIDTokenClaims = presetIDTokenClaims;
		this.presetUserInfoClaims = presetUserInfoClaims;
	}


	/**
	 * Returns the names of the authorised claims.
	 *
	 * @return The claim names, empty set if none.
	 */
	public Set<String> getNames() {
		return names;
	}


	/**
	 * Returns the preset ID token claims.
	 *
	 * @return The preset ID token claims, {@code null} if none.
	 */
	public @Nullable JSONObject getPresetIDTokenClaims() {
		return presetIDTokenClaims;
	}


	/**
	 * Returns the preset UserInfo claims.
	 *
	 * @return The preset UserInfo claims, {@code null} if none.
	 */
	public @Nullable JSONObject getPresetUserInfoClaims() {
		return presetUserInfoClaims;
	}


	/**
	 * Returns the optional data for the claims sources.
	 *
	 * @return The data, {@code null} if none.
	 */
	public @Nullable JSONObject getData() {
		return data;
	}


	/**
	 * Returns a JSON object representation of this specification.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		if (! names.isEmpty()) {
			o.put("claims", names);
		}
		if (presetIDTokenClaims != null || presetUserInfoClaims != null) {
			JSONObject preset = new JSONObject();
			if (presetIDTokenClaims != null) {
				preset.put("id_token", presetIDTokenClaims);
			}
			if (presetUserInfoClaims != null) {
				preset.put("userinfo", presetUserInfoClaims);
			}
			o.put("preset_claims", preset);
		}
		if (data != null) {
			o.put("claims_data", data);
		}
		return o;
	}


	/**
	 * Parses the claim names member of the specified JSON object.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The claim names, {@code null} if none.
	 *
	 * @throws ParseException If parsing failed.
	 */
	static @Nullable Set<String> parseNames(final JSONObject o)
		throws ParseException {
		return o.get("claims") != null ? new LinkedHashSet<>(JSONObjectUtils.getStringList(o, "claims")) : null;
	}


	/**
	 * Parses a preset claims member of the specified JSON object.
	 *
	 * @param o    The JSON object. Must not be {@code null}.
	 * @param name The preset claims member name, {@code id_token} or
	 *             {@code userinfo}.
	 *
	 * @return The preset claims, {@code null} if none.
	 *
	 * @throws ParseException If parsing failed.
	 */
	static @Nullable JSONObject parsePreset(final JSONObject o, final String name)
		throws ParseException {
		if (o.get("preset_claims") == null) {
			return null;
		}
		JSONObject preset = JSONObjectUtils.getJSONObject(o, "preset_claims");
		return preset.get(name) != null ? JSONObjectUtils.getJSONObject(preset, name) : null;
	}


	/**
	 * Parses the claims data member of the specified JSON object.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The claims data, {@code null} if none.
	 *
	 * @throws ParseException If parsing failed.
	 */
	static @Nullable JSONObject parseData(final JSONObject o)
		throws ParseException {
		return o.get("claims_data") != null ? JSONObjectUtils.getJSONObject(o, "claims_data") : null;
	}


	/**
	 * Parses a basic claims specification from the specified JSON
	 * object.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The basic claims specification.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static BasicClaimsSpec parse(final JSONObject o)
		throws ParseException {
		return new BasicClaimsSpec(parseNames(o), parsePreset(o, "id_token"), parsePreset(o, "userinfo"), parseData(o));
	}
}
