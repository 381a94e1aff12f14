// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import com.nimbusds.jose.util.JSONObjectUtils;

/** JSON Web Key set (RFC 7517 section 5), in key order. */
public class JWKSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<JWK> keys;

	public JWKSet() {
		this(Collections.emptyList());
	}

	public JWKSet(final List<JWK> keys) {
		if (keys == null) throw new IllegalArgumentException("The JWK list must not be null");
		this.keys = Collections.unmodifiableList(new ArrayList<>(keys));
	}

	public List<JWK> getKeys() {
		return keys;
	}

	public boolean isEmpty() {
		return keys.isEmpty();
	}

	public int size() {
		return keys.size();
	}

	/** The first key with the given ID, null if none. */
	public JWK getKeyByKeyId(final String kid) {
		if (kid == null) return null;
		for (JWK k : keys) if (kid.equals(k.getKeyID())) return k;
		return null;
	}

	/** The set with only the public parts of its keys; symmetric keys are left out. */
	public JWKSet toPublicJWKSet() {
		List<JWK> out = new ArrayList<>();
		for (JWK k : keys) {
			JWK pub = k.toPublicJWK();
			if (pub != null) out.add(pub);
		}
		return new JWKSet(out);
	}

	public Map<String, Object> toJSONObject() {
		return toJSONObject(true);
	}

	public Map<String, Object> toJSONObject(final boolean publicKeysOnly) {
		List<Object> l = new ArrayList<>();
		for (JWK k : publicKeysOnly ? toPublicJWKSet().keys : keys) l.add(k.toJSONObject());
		JSONObject o = new JSONObject();
		o.put("keys", l);
		return o;
	}

	public String toString(final boolean publicKeysOnly) {
		return JSONObject.toJSONString(toJSONObject(publicKeysOnly));
	}

	/** The public JWK set JSON. */
	@Override
	public String toString() {
		return toString(true);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof JWKSet && keys.equals(((JWKSet) o).keys);
	}

	@Override
	public int hashCode() {
		return keys.hashCode();
	}

	public static JWKSet parse(final String s) throws ParseException {
		return parse(JSONObjectUtils.parse(s));
	}

	/** Parses a JWK set; other top-level members and keys of unknown type are ignored. */
	public static JWKSet parse(final Map<String, Object> json) throws ParseException {
		List<Object> arr = JSONObjectUtils.getJSONArray(json, "keys");
		if (arr == null) throw new ParseException("Missing required \"keys\" member", 0);
		List<JWK> keys = new ArrayList<>();
		for (int i = 0; i < arr.size(); i++) {
			if (!(arr.get(i) instanceof Map)) throw new ParseException("The \"keys\" JSON array must contain JSON objects only", 0);
			@SuppressWarnings("unchecked") Map<String, Object> o = (Map<String, Object>) arr.get(i);
			Object kty = o.get("kty");
			if (!"RSA".equals(kty) && !"EC".equals(kty) && !"OKP".equals(kty) && !"oct".equals(kty)) continue;
			try {
				keys.add(JWK.parse(o));
			} catch (ParseException e) {
				throw new ParseException("Invalid JWK at position " + i + ": " + e.getMessage(), 0);
			}
		}
		return new JWKSet(keys);
	}
}
