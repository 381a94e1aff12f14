// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.util;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

/** JSON object parsing and typed member access, on json-smart. */
public final class JSONObjectUtils {

	private JSONObjectUtils() {}

	/** Parses a JSON object (RFC 8259); anything else is a parse exception. */
	public static Map<String, Object> parse(final String s) throws ParseException {
		if (s == null) throw new ParseException("The JSON object string must not be null", 0);
		Object o;
		try {
			o = new JSONParser(JSONParser.MODE_RFC4627).parse(s);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), 0);
		}
		if (!(o instanceof JSONObject)) throw new ParseException("JSON entity is not an object", 0);
		return (JSONObject) o;
	}

	public static String getString(final Map<String, Object> o, final String key) throws ParseException {
		Object v = o.get(key);
		if (v == null) return null;
		if (!(v instanceof String)) throw new ParseException("Unexpected type of JSON object member with key " + key, 0);
		return (String) v;
	}

	public static Base64URL getBase64URL(final Map<String, Object> o, final String key) throws ParseException {
		String s = getString(o, key);
		return s == null ? null : new Base64URL(s);
	}

	public static List<Object> getJSONArray(final Map<String, Object> o, final String key) throws ParseException {
		Object v = o.get(key);
		if (v == null) return null;
		if (!(v instanceof List)) throw new ParseException("Unexpected type of JSON object member with key " + key, 0);
		@SuppressWarnings("unchecked") List<Object> l = (List<Object>) v;
		return l;
	}

	public static String[] getStringArray(final Map<String, Object> o, final String key) throws ParseException {
		List<Object> l = getJSONArray(o, key);
		if (l == null) return null;
		String[] out = new String[l.size()];
		for (int i = 0; i < out.length; i++) {
			if (!(l.get(i) instanceof String)) throw new ParseException("JSON array member with key " + key + " must contain strings", 0);
			out[i] = (String) l.get(i);
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getJSONObject(final Map<String, Object> o, final String key) throws ParseException {
		Object v = o.get(key);
		if (v == null) return null;
		if (!(v instanceof Map)) throw new ParseException("Unexpected type of JSON object member with key " + key, 0);
		return (Map<String, Object>) v;
	}

}
