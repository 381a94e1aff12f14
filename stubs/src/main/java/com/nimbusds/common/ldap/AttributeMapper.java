// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.ldap;


import java.util.*;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.util.StaticUtils;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;


/**
 * Maps between LDAP entry attributes and JSON object members. The map spec
 * has one member per JSON key, whose value is an object with:
 *
 * <ul>
 *     <li>{@code ldapAttr} -- the LDAP attribute name (required);
 *     <li>{@code ldapType} -- {@code time} for a generalised time
 *         attribute, mapped to a number of seconds since the epoch;
 *     <li>{@code jsonType} -- {@code long}, {@code int}, {@code boolean},
 *         {@code object} (JSON text in LDAP) or {@code string-array}
 *         (multi-valued attribute), string if omitted;
 *     <li>{@code langTag} -- {@code true} to map {@code key#tag} JSON
 *         members to LDAP attributes with a {@code lang-tag} option;
 *     <li>{@code split} -- {@code true} to map a space separated JSON
 *         string to a multi-valued attribute;
 *     <li>{@code default} -- the JSON value to use when the attribute is
 *         absent.
 * </ul>
 */
public class AttributeMapper {


	private final Map<String,Map<String,Object>> spec = new LinkedHashMap<>();


	@SuppressWarnings("unchecked")
	public AttributeMapper(final Map<String,Object> spec) {
		for (Map.Entry<String,Object> en: spec.entrySet()) {
			if (!(en.getValue() instanceof Map) || !(((Map<String,Object>)en.getValue()).get("ldapAttr") instanceof String)) {
				throw new IllegalArgumentException("Missing or invalid ldapAttr for " + en.getKey());
			}
			this.spec.put(en.getKey(), (Map<String,Object>)en.getValue());
		}
	}


	private static boolean flag(final Map<String,Object> s, final String name) {
		return Boolean.TRUE.equals(s.get(name));
	}


	/**
	 * Transforms an LDAP entry to a JSON object.
	 */
	public JSONObject transform(final ReadOnlyEntry entry) {

		JSONObject out = new JSONObject();

		for (Map.Entry<String,Map<String,Object>> en: spec.entrySet()) {

			String key = en.getKey();
			Map<String,Object> s = en.getValue();
			String ldapAttr = (String)s.get("ldapAttr");

			if (flag(s, "langTag")) {
				for (Attribute a: entry.getAttributes()) {
					if (!a.getBaseName().equalsIgnoreCase(ldapAttr) || !a.hasValue()) {
						continue;
					}
					String tag = null;
					for (String opt: a.getOptions()) {
						if (opt.toLowerCase(Locale.ROOT).startsWith("lang-")) {
							tag = opt.substring(5);
						}
					}
					out.put(tag == null ? key : key + "#" + tag, a.getValue());
				}
				continue;
			}

			Attribute a = entry.getAttribute(ldapAttr);

			if (a == null || !a.hasValue()) {
				if (s.containsKey("default")) {
					out.put(key, s.get("default"));
				}
				continue;
			}

			out.put(key, toJSONValue(key, s, a));
		}

		return out;
	}


	private static Object toJSONValue(final String key, final Map<String,Object> s, final Attribute a) {

		String jsonType = (String)s.get("jsonType");

		if ("string-array".equals(jsonType)) {
			JSONArray array = new JSONArray();
			array.addAll(Arrays.asList(a.getValues()));
			return array;
		}

		if (flag(s, "split")) {
			return String.join(" ", a.getValues());
		}

		if ("time".equals(s.get("ldapType"))) {
			Date date = a.getValueAsDate();
			if (date == null) {
				throw new IllegalArgumentException("Invalid time value of " + a.getName());
			}
			long seconds = date.getTime() / 1000;
			return "int".equals(jsonType) ? (Object)(int)seconds : (Object)seconds;
		}

		String v = a.getValue();

		try {
			if ("long".equals(jsonType)) {
				return Long.parseLong(v);
			} else if ("int".equals(jsonType)) {
				return Integer.parseInt(v);
			} else if ("boolean".equals(jsonType)) {
				return "TRUE".equalsIgnoreCase(v);
			} else if ("object".equals(jsonType)) {
				return new JSONParser(JSONParser.MODE_JSON_SIMPLE).parse(v, JSONObject.class);
			}
		} catch (NumberFormatException | ParseException e) {
			throw new IllegalArgumentException("Invalid " + jsonType + " value of " + a.getName() + " for " + key + ": " + e.getMessage(), e);
		}

		return v;
	}


	/**
	 * Transforms a JSON object to LDAP attributes.
	 *
	 * @return The attributes, as a modifiable list.
	 */
	@SuppressWarnings("unchecked")
	public List<Attribute> reverseTransform(final JSONObject jsonObject) {

		List<Attribute> out = new ArrayList<>();

		for (Map.Entry<String,Map<String,Object>> en: spec.entrySet()) {

			String key = en.getKey();
			Map<String,Object> s = en.getValue();
			String ldapAttr = (String)s.get("ldapAttr");

			if (flag(s, "langTag")) {
				for (Map.Entry<String,Object> member: jsonObject.entrySet()) {
					if (member.getValue() == null) {
						continue;
					}
					if (member.getKey().equals(key)) {
						out.add(new Attribute(ldapAttr, member.getValue().toString()));
					} else if (member.getKey().startsWith(key + "#")) {
						String tag = member.getKey().substring(key.length() + 1);
						out.add(new Attribute(ldapAttr + ";lang-" + tag, member.getValue().toString()));
					}
				}
				continue;
			}

			Object v = jsonObject.get(key);

			if (v == null) {
				continue;
			}

			List<String> values = new ArrayList<>();

			if (v instanceof Collection) {
				for (Object item: (Collection<Object>)v) {
					values.add(item.toString());
				}
			} else if (v instanceof Object[]) {
				for (Object item: (Object[])v) {
					values.add(item.toString());
				}
			} else if (flag(s, "split")) {
				for (String item: v.toString().trim().split("\\s+")) {
					if (!item.isEmpty()) {
						values.add(item);
					}
				}
			} else if ("time".equals(s.get("ldapType")) && v instanceof Number) {
				values.add(StaticUtils.encodeGeneralizedTime(new Date(((Number)v).longValue() * 1000)));
			} else if (v instanceof Boolean) {
				values.add((Boolean)v ? "TRUE" : "FALSE");
			} else if (v instanceof Map) {
				values.add(JSONObject.toJSONString((Map<String,?>)v));
			} else {
				values.add(v.toString());
			}

			if (!values.isEmpty()) {
				out.add(new Attribute(ldapAttr, values));
			}
		}

		return out;
	}
}
