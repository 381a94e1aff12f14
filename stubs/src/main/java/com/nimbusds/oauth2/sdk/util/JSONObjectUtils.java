// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.*;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import com.nimbusds.oauth2.sdk.ParseException;

/**
 * JSON object utilities on json-smart. The getters without a default
 * throw ParseException when the member is missing or of another type;
 * those with a default return it when the member is missing or null.
 */
public final class JSONObjectUtils {

	private JSONObjectUtils() { }

	/** Parses a JSON object. */
	public static JSONObject parse(final String s) throws ParseException {
		if (s == null) throw new ParseException("The JSON object string must not be null");
		Object o;
		try {
			o = new JSONParser(JSONParser.MODE_RFC4627).parse(s.trim());
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), e);
		}
		if (!(o instanceof JSONObject)) throw new ParseException("JSON entity is not an object");
		return (JSONObject) o;
	}

	public static JSONObject toJSONObject(final Map<String, ?> map) {
		if (map == null) return null;
		if (map instanceof JSONObject) return (JSONObject) map;
		JSONObject o = new JSONObject();
		o.putAll(map);
		return o;
	}

	public static boolean containsKey(final JSONObject o, final String key) { return o != null && o.containsKey(key); }

	@SuppressWarnings("unchecked")
	private static <T> T get(final JSONObject o, final String key, final Class<T> clazz, final T def, final boolean required) throws ParseException {
		Object v = o != null ? o.get(key) : null;
		if (v == null) {
			if (required) throw new ParseException("Missing JSON object member with key " + key);
			return def;
		}
		if (!clazz.isInstance(v)) throw new ParseException("Unexpected type of JSON object member with key " + key);
		return (T) v;
	}

	public static boolean getBoolean(final JSONObject o, final String key) throws ParseException { return get(o, key, Boolean.class, null, true); }

	public static boolean getBoolean(final JSONObject o, final String key, final boolean def) throws ParseException { return get(o, key, Boolean.class, def, false); }

	public static Number getNumber(final JSONObject o, final String key) throws ParseException { return get(o, key, Number.class, null, true); }

	public static Number getNumber(final JSONObject o, final String key, final Number def) throws ParseException { return get(o, key, Number.class, def, false); }

	public static int getInt(final JSONObject o, final String key) throws ParseException { return getNumber(o, key).intValue(); }

	public static int getInt(final JSONObject o, final String key, final int def) throws ParseException { return getNumber(o, key, def).intValue(); }

	public static long getLong(final JSONObject o, final String key) throws ParseException { return getNumber(o, key).longValue(); }

	public static long getLong(final JSONObject o, final String key, final long def) throws ParseException { return getNumber(o, key, def).longValue(); }

	public static String getString(final JSONObject o, final String key) throws ParseException { return get(o, key, String.class, null, true); }

	public static String getString(final JSONObject o, final String key, final String def) throws ParseException { return get(o, key, String.class, def, false); }

	public static String getNonBlankString(final JSONObject o, final String key) throws ParseException {
		String s = getString(o, key);
		if (s.isBlank()) throw new ParseException("Empty or blank JSON object member with key " + key);
		return s;
	}

	public static <E extends Enum<E>> E getEnum(final JSONObject o, final String key, final Class<E> enumClass) throws ParseException {
		String s = getString(o, key);
		// A constant matches in this stub when either its toString() or its name() equals the
		// value, ignoring case. The SDK compares toString() only, so a constant whose toString()
		// differs from its name is found by name here but not in the SDK.
		for (E e : enumClass.getEnumConstants()) if (e.toString().equalsIgnoreCase(s) || e.name().equalsIgnoreCase(s)) return e;
		throw new ParseException("Unexpected value of JSON object member with key " + key);
	}

	public static URI getURI(final JSONObject o, final String key) throws ParseException {
		try {
			return new URI(getString(o, key));
		} catch (URISyntaxException e) {
			throw new ParseException("Invalid URI in JSON object member with key " + key + ": " + e.getMessage(), e);
		}
	}

	public static URI getURI(final JSONObject o, final String key, final URI def) throws ParseException {
		return o != null && o.get(key) != null ? getURI(o, key) : def;
	}

	public static JSONArray getJSONArray(final JSONObject o, final String key) throws ParseException {
		Object v = get(o, key, Object.class, null, true);
		// A member that is already a JSONArray is handed back as the same instance here, so
		// changes to the result also change the JSON object. The SDK copies the member into a new
		// JSONArray.
		if (v instanceof JSONArray) return (JSONArray) v;
		if (v instanceof List) { JSONArray a = new JSONArray(); a.addAll((List<?>) v); return a; }
		throw new ParseException("Unexpected type of JSON object member with key " + key);
	}

	public static JSONArray getJSONArray(final JSONObject o, final String key, final JSONArray def) throws ParseException {
		return o != null && o.get(key) != null ? getJSONArray(o, key) : def;
	}

	public static JSONObject getJSONObject(final JSONObject o, final String key) throws ParseException {
		Object v = get(o, key, Object.class, null, true);
		if (v instanceof JSONObject) return (JSONObject) v;
		if (v instanceof Map) {
			JSONObject out = new JSONObject();
			((Map<?, ?>) v).forEach((k, val) -> out.put(String.valueOf(k), val));
			return out;
		}
		throw new ParseException("Unexpected type of JSON object member with key " + key);
	}

	public static JSONObject getJSONObject(final JSONObject o, final String key, final JSONObject def) throws ParseException {
		return o != null && o.get(key) != null ? getJSONObject(o, key) : def;
	}

	public static List<String> getStringList(final JSONObject o, final String key) throws ParseException {
		List<String> out = new ArrayList<>();
		for (Object item : getJSONArray(o, key)) {
			if (!(item instanceof String)) throw new ParseException("JSON object member with key " + key + " is not an array of strings");
			out.add((String) item);
		}
		return out;
	}

	public static List<String> getStringList(final JSONObject o, final String key, final List<String> def) throws ParseException {
		return o != null && o.get(key) != null ? getStringList(o, key) : def;
	}

	public static String[] getStringArray(final JSONObject o, final String key) throws ParseException {
		return getStringList(o, key).toArray(new String[0]);
	}

	public static String[] getStringArray(final JSONObject o, final String key, final String[] def) throws ParseException {
		return o != null && o.get(key) != null ? getStringArray(o, key) : def;
	}

	public static Set<String> getStringSet(final JSONObject o, final String key) throws ParseException {
		return new LinkedHashSet<>(getStringList(o, key));
	}

	public static Set<String> getStringSet(final JSONObject o, final String key, final Set<String> def) throws ParseException {
		return o != null && o.get(key) != null ? getStringSet(o, key) : def;
	}

	public static List<URI> getURIList(final JSONObject o, final String key) throws ParseException {
		List<URI> out = new ArrayList<>();
		for (String s : getStringList(o, key)) {
			try {
				out.add(new URI(s));
			} catch (URISyntaxException e) {
				throw new ParseException("Invalid URI in JSON object member with key " + key + ": " + e.getMessage(), e);
			}
		}
		return out;
	}

	public static List<URI> getURIList(final JSONObject o, final String key, final List<URI> def) throws ParseException {
		return o != null && o.get(key) != null ? getURIList(o, key) : def;
	}
}
