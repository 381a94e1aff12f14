// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.util;

import java.util.*;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import com.nimbusds.oauth2.sdk.ParseException;

/** JSON array utilities on json-smart. */
public final class JSONArrayUtils {

	private JSONArrayUtils() { }

	public static JSONArray parse(final String s) throws ParseException {
		if (s == null) throw new ParseException("The JSON array string must not be null");
		Object o;
		try {
			// Whole numbers as Long, as the callers expect
			o = new JSONParser(JSONParser.MODE_RFC4627 & ~JSONParser.USE_INTEGER_STORAGE).parse(s.trim());
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), e);
		}
		if (!(o instanceof JSONArray)) throw new ParseException("JSON entity is not an array");
		return (JSONArray) o;
	}

	/** Converts an array of JSON objects to a list; any other item is a parse error. */
	public static List<JSONObject> toJSONObjectList(final JSONArray a) throws ParseException {
		if (a == null) return null;
		List<JSONObject> out = new ArrayList<>(a.size());
		for (Object item : a) {
			if (item == null) continue;
			if (item instanceof JSONObject) out.add((JSONObject) item);
			else if (item instanceof Map) {
				JSONObject o = new JSONObject();
				((Map<?, ?>) item).forEach((k, v) -> o.put(String.valueOf(k), v));
				out.add(o);
			} else throw new ParseException("The JSON array item is not a JSON object");
		}
		return out;
	}
}
