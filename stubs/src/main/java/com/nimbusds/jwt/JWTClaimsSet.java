// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jwt;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.util.DateUtils;

/** Immutable JWT claims set (RFC 7519 section 4). */
public final class JWTClaimsSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Set<String> REGISTERED = Set.of("iss", "sub", "aud", "exp", "nbf", "iat", "jti");

	private final Map<String, Object> claims;

	private final boolean serializeNullClaims;

	private JWTClaimsSet(final Map<String, Object> claims, final boolean serializeNullClaims) {
		this.claims = Collections.unmodifiableMap(new LinkedHashMap<>(claims));
		this.serializeNullClaims = serializeNullClaims;
	}

	/** The registered claim names (RFC 7519 section 4.1). */
	public static Set<String> getRegisteredNames() {
		return REGISTERED;
	}

	public Object getClaim(final String name) {
		return claims.get(name);
	}

	/** All claims, null-valued ones included; dates as {@link Date}. */
	public Map<String, Object> getClaims() {
		return claims;
	}

	public String getIssuer() {
		Object v = claims.get("iss");
		return v instanceof String ? (String) v : null;
	}

	public String getSubject() {
		Object v = claims.get("sub");
		return v instanceof String ? (String) v : null;
	}

	public String getJWTID() {
		Object v = claims.get("jti");
		return v instanceof String ? (String) v : null;
	}

	/** The audience values, empty if none. */
	public List<String> getAudience() {
		Object v = claims.get("aud");
		if (v instanceof String) return Collections.singletonList((String) v);
		if (v instanceof List) {
			List<String> out = new ArrayList<>();
			// Members that are not strings are dropped here and the rest kept; the library instead
			// returns an empty list when the array holds anything but strings.
			for (Object o : (List<?>) v) if (o instanceof String) out.add((String) o);
			return Collections.unmodifiableList(out);
		}
		return Collections.emptyList();
	}

	public Date getExpirationTime() {
		return date(claims.get("exp"));
	}

	public Date getNotBeforeTime() {
		return date(claims.get("nbf"));
	}

	public Date getIssueTime() {
		return date(claims.get("iat"));
	}

	/**
	 * Only a Date value is returned here, so a number put in through the builder as "exp", "nbf"
	 * or "iat" gives null; the library instead converts a number from seconds since the epoch, as
	 * getDateClaim does.
	 */
	private static Date date(final Object v) {
		return v instanceof Date ? (Date) v : null;
	}

	public String getStringClaim(final String name) throws ParseException {
		Object v = claims.get(name);
		if (v == null || v instanceof String) return (String) v;
		throw new ParseException("The " + name + " claim is not a String", 0);
	}

	public String[] getStringArrayClaim(final String name) throws ParseException {
		Object v = claims.get(name);
		if (v == null) return null;
		if (!(v instanceof List)) throw new ParseException("The " + name + " claim is not a list / JSON array", 0);
		List<?> l = (List<?>) v;
		String[] out = new String[l.size()];
		for (int i = 0; i < out.length; i++) {
			if (l.get(i) != null && !(l.get(i) instanceof String)) throw new ParseException("The " + name + " claim is not a list / JSON array of strings", 0);
			out[i] = (String) l.get(i);
		}
		return out;
	}

	public List<String> getStringListClaim(final String name) throws ParseException {
		String[] a = getStringArrayClaim(name);
		return a == null ? null : Collections.unmodifiableList(java.util.Arrays.asList(a));
	}

	public URI getURIClaim(final String name) throws ParseException {
		String s = getStringClaim(name);
		if (s == null) return null;
		try {
			return new URI(s);
		} catch (URISyntaxException e) {
			throw new ParseException("The " + name + " claim is not a URI: " + e.getMessage(), 0);
		}
	}

	public Date getDateClaim(final String name) throws ParseException {
		Object v = claims.get(name);
		if (v == null || v instanceof Date) return (Date) v;
		if (v instanceof Number) return DateUtils.fromSecondsSinceEpoch(((Number) v).longValue());
		throw new ParseException("The " + name + " claim is not a Date", 0);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getJSONObjectClaim(final String name) throws ParseException {
		Object v = claims.get(name);
		if (v == null) return null;
		if (!(v instanceof Map)) throw new ParseException("The " + name + " claim is not a JSON object or Map", 0);
		JSONObject o = new JSONObject();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) if (e.getKey() instanceof String) o.put((String) e.getKey(), e.getValue());
		return o;
	}

	/** The JSON object form: dates as seconds since the epoch, URIs as strings, a single audience as a string. */
	public Map<String, Object> toJSONObject() {
		return toJSONObject(serializeNullClaims);
	}

	public Map<String, Object> toJSONObject(final boolean includeNullClaims) {
		JSONObject o = new JSONObject();
		for (Map.Entry<String, Object> e : claims.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Date) v = DateUtils.toSecondsSinceEpoch((Date) v);
			else if (v instanceof URI || v instanceof java.net.URL) v = v.toString();
			else if ("aud".equals(e.getKey()) && v instanceof List && ((List<?>) v).size() == 1) v = ((List<?>) v).get(0);
			if (v != null || includeNullClaims) o.put(e.getKey(), v);
		}
		return o;
	}

	public String toString(final boolean includeNullClaims) {
		return JSONObject.toJSONString(toJSONObject(includeNullClaims));
	}

	@Override
	public String toString() {
		return JSONObject.toJSONString(toJSONObject());
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof JWTClaimsSet && claims.equals(((JWTClaimsSet) o).claims);
	}

	@Override
	public int hashCode() {
		return claims.hashCode();
	}

	public static JWTClaimsSet parse(final String s) throws ParseException {
		return parse(JSONObjectUtils.parse(s));
	}

	/** Parses a claims set from a JSON object, checking the registered claim types. */
	public static JWTClaimsSet parse(final Map<String, Object> json) throws ParseException {
		Builder b = new Builder();
		for (Map.Entry<String, Object> e : json.entrySet()) {
			String name = e.getKey();
			Object v = e.getValue();
			switch (name) {
				case "iss": case "sub": case "jti":
					if (v != null && !(v instanceof String)) throw new ParseException("The " + name + " claim must be a string", 0);
					b.claims.put(name, v);
					break;
				case "aud":
					if (v instanceof String) b.claim(name, Collections.singletonList(v));
					else if (v instanceof List) b.claim(name, new ArrayList<>(Arrays.asList(JSONObjectUtils.getStringArray(json, "aud"))));
					else if (v != null) throw new ParseException("The aud claim must be a string or an array of strings", 0);
					break;
				case "exp": case "nbf": case "iat":
					if (v instanceof Number) b.claim(name, DateUtils.fromSecondsSinceEpoch(((Number) v).longValue()));
					else if (v != null) throw new ParseException("The " + name + " claim must be a number", 0);
					break;
				default:
					b.claims.put(name, v);
			}
		}
		return b.build();
	}

	/** Builder of claims sets. */
	public static class Builder {

		private final Map<String, Object> claims = new LinkedHashMap<>();

		private boolean serializeNullClaims;

		public Builder() {}

		public Builder(final JWTClaimsSet claimsSet) {
			claims.putAll(claimsSet.claims);
			serializeNullClaims = claimsSet.serializeNullClaims;
		}

		public Builder issuer(final String iss) { return claim("iss", iss); }
		public Builder subject(final String sub) { return claim("sub", sub); }
		public Builder audience(final String aud) { return claim("aud", aud == null ? null : Collections.singletonList(aud)); }
		public Builder audience(final List<String> aud) { return claim("aud", aud); }
		public Builder expirationTime(final Date exp) { return claim("exp", exp); }
		public Builder issueTime(final Date iat) { return claim("iat", iat); }
		public Builder jwtID(final String jti) { return claim("jti", jti); }

		/** Sets a claim; a null value removes it. */
		public Builder claim(final String name, final Object value) {
			// A null value removes the name here, so serializeNullClaims only affects null claims
			// that came in through parse; the library's builder keeps the name with a null value.
			if (value == null) claims.remove(name); else claims.put(name, value);
			return this;
		}

		/** Whether null-valued claims are kept in the JSON output. */
		public Builder serializeNullClaims(final boolean enable) {
			serializeNullClaims = enable;
			return this;
		}

		public Map<String, Object> getClaims() {
			return Collections.unmodifiableMap(claims);
		}

		public JWTClaimsSet build() {
			return new JWTClaimsSet(claims, serializeNullClaims);
		}
	}
}
