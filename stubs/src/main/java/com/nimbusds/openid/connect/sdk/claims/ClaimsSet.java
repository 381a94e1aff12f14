// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;

/** Base of the JSON object claims sets (ID token, UserInfo, logout token, entity statement). */
public abstract class ClaimsSet {

	/** The claims, JSON-ready values only. */
	protected final JSONObject claims;

	protected ClaimsSet() {
		claims = new JSONObject();
	}

	protected ClaimsSet(final Map<String, ?> json) {
		claims = new JSONObject();
		json.forEach((k, v) -> claims.put(k, toJSONValue(v)));
	}

	/** Converts a value to its JSON form: identifiers and URIs to strings, dates to epoch seconds. */
	static Object toJSONValue(final Object v) {
		if (v instanceof Identifier) {
			return ((Identifier) v).getValue();
		} else if (v instanceof URI) {
			return v.toString();
		} else if (v instanceof Date) {
			return ((Date) v).getTime() / 1000L;
		} else if (v instanceof Map && !(v instanceof JSONObject)) {
			JSONObject o = new JSONObject();
			((Map<?, ?>) v).forEach((k, val) -> o.put(String.valueOf(k), toJSONValue(val)));
			return o;
		} else if (v instanceof Collection && !(v instanceof JSONArray)) {
			JSONArray a = new JSONArray();
			((Collection<?>) v).forEach(e -> a.add(toJSONValue(e)));
			return a;
		}
		return v;
	}

	/** Returns the named claim, {@code null} if none. */
	public Object getClaim(final String name) {
		return claims.get(name);
	}

	/** Sets a claim; {@code null} removes it. */
	public void setClaim(final String name, final Object value) {
		if (value == null) {
			claims.remove(name);
		} else {
			claims.put(name, toJSONValue(value));
		}
	}

	/** Returns a string claim, {@code null} if none or not a string. */
	public String getStringClaim(final String name) {
		Object v = claims.get(name);
		return v instanceof String ? (String) v : null;
	}

	/** Returns a date claim (epoch seconds), {@code null} if none. */
	public Date getDateClaim(final String name) {
		Object v = claims.get(name);
		return v instanceof Number ? new Date(((Number) v).longValue() * 1000L) : null;
	}

	/** Sets a date claim as epoch seconds; {@code null} removes it. */
	public void setDateClaim(final String name, final Date date) {
		setClaim(name, date);
	}

	/** Returns a string list claim, {@code null} if none. */
	public List<String> getStringListClaim(final String name) {
		Object v = claims.get(name);
		if (v instanceof String) {
			return List.of((String) v);
		} else if (v instanceof List) {
			List<String> out = new ArrayList<>();
			for (Object o: (List<?>) v) {
				out.add(String.valueOf(o));
			}
			return out;
		}
		return null;
	}

	/** Copies all claims of another claims set into this one, replacing claims of the same name. */
	public void putAll(final ClaimsSet other) {
		if (other != null) {
			claims.putAll(other.claims);
		}
	}

	/** Copies all given claims into this one, replacing claims of the same name. */
	public void putAll(final Map<String, Object> other) {
		if (other != null) {
			other.forEach(this::setClaim);
		}
	}

	/** Returns the issuer (iss), {@code null} if none. */
	public Issuer getIssuer() {
		String s = getStringClaim("iss");
		return s != null ? new Issuer(s) : null;
	}

	/** Sets the issuer (iss). */
	public void setIssuer(final Issuer iss) {
		setClaim("iss", iss);
	}

	/** Returns the subject (sub), {@code null} if none. */
	public Subject getSubject() {
		String s = getStringClaim("sub");
		return s != null ? new Subject(s) : null;
	}

	/** Returns the audience (aud), {@code null} if none. */
	public List<Audience> getAudience() {
		List<String> list = getStringListClaim("aud");
		if (list == null) {
			return null;
		}
		List<Audience> out = new ArrayList<>();
		list.forEach(s -> out.add(new Audience(s)));
		return out;
	}

	/** Sets the audience (aud), a single value is set as a string. */
	public void setAudience(final List<Audience> aud) {
		if (aud == null || aud.isEmpty()) {
			claims.remove("aud");
		} else if (aud.size() == 1) {
			setClaim("aud", aud.get(0));
		} else {
			setClaim("aud", aud);
		}
	}

	/** Sets a single audience (aud). */
	public void setAudience(final Audience aud) {
		setClaim("aud", aud);
	}

	/** Returns a copy of the claims as JSON object. */
	public JSONObject toJSONObject() {
		return new JSONObject(claims);
	}

	/** Returns the claims as JSON object string. */
	public String toJSONString() {
		return claims.toJSONString();
	}

	/** Returns the claims as JWT claims set. */
	public JWTClaimsSet toJWTClaimsSet() throws ParseException {
		try {
			return JWTClaimsSet.parse(toJSONObject());
		} catch (java.text.ParseException e) {
			throw new ParseException(e.getMessage(), e);
		}
	}

	/** Converts a JWT claims set to a JSON object with epoch-second dates. */
	static JSONObject toJSON(final JWTClaimsSet jwtClaims) {
		JSONObject o = new JSONObject();
		jwtClaims.getClaims().forEach((k, v) -> o.put(k, toJSONValue(v)));
		return o;
	}

	/** Ensures the named claims are present. */
	protected void ensure(final String... names) throws ParseException {
		for (String n: names) {
			if (!claims.containsKey(n)) {
				throw new ParseException("Missing or invalid " + n + " claim");
			}
		}
	}
}
