// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minidev.json.JSONObject;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

/** Common JOSE header: a JSON object of parameters (RFC 7515 section 4). */
public abstract class Header implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The parameters, in insertion order. */
	protected final Map<String, Object> params;

	private final Base64URL parsedBase64URL;

	protected Header(final Map<String, Object> params, final Base64URL parsedBase64URL) {
		this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
		this.parsedBase64URL = parsedBase64URL;
		if (!(params.get("alg") instanceof String)) throw new IllegalArgumentException("The \"alg\" header parameter must be a string");
	}

	public Algorithm getAlgorithm() {
		return new Algorithm((String) params.get("alg"));
	}

	public JOSEObjectType getType() {
		Object t = params.get("typ");
		return t == null ? null : new JOSEObjectType(t.toString());
	}

	public String getContentType() {
		Object c = params.get("cty");
		return c == null ? null : c.toString();
	}

	public Map<String, Object> toJSONObject() {
		JSONObject o = new JSONObject();
		o.putAll(params);
		return o;
	}

	@Override
	public String toString() {
		return JSONObject.toJSONString(params);
	}

	/** The Base64URL encoding of the header as parsed, else of its JSON serialisation. */
	public Base64URL toBase64URL() {
		return parsedBase64URL != null ? parsedBase64URL : Base64URL.encode(toString());
	}

	/** Parses a Base64URL-encoded header, choosing its kind by "alg" and "enc". */
	public static Header parse(final Base64URL b64) throws ParseException {
		Map<String, Object> o;
		try {
			o = JSONObjectUtils.parse(b64.decodeToString());
		} catch (IllegalArgumentException e) {
			throw new ParseException("Invalid header encoding: " + e.getMessage(), 0);
		}
		String alg = JSONObjectUtils.getString(o, "alg");
		if (alg == null) throw new ParseException("Missing \"alg\" in header JSON object", 0);
		if (Algorithm.NONE.getName().equals(alg)) return PlainHeader.parse(o, b64);
		if (o.containsKey("enc")) return JWEHeader.parse(o, b64);
		return JWSHeader.parse(o, b64);
	}

	static Map<String, Object> put(final Map<String, Object> m, final String name, final Object value) {
		if (value == null) m.remove(name); else m.put(name, value);
		return m;
	}

	static Map<String, Object> newParams(final Algorithm alg) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("alg", alg.getName());
		return m;
	}
}
