// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

import java.util.*;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.ParseException;

/** Request for the claims of one claims set, the "id_token" or "userinfo" member of the claims parameter (OIDC Core 5.5). */
public class ClaimsSetRequest {

	/** A single claim request. */
	public static class Entry {

		private final String name;
		private final ClaimRequirement requirement;
		private final LangTag langTag;
		private final String value;
		private final List<String> values;
		private final String purpose;
		private final Map<String, Object> additional;

		/** Creates a voluntary request for the named claim. */
		public Entry(final String name) {
			this(name, ClaimRequirement.VOLUNTARY, null, null, null, null, null);
		}

		public Entry(final String name, final ClaimRequirement requirement, final LangTag langTag, final String value,
			     final List<String> values, final String purpose, final Map<String, Object> additional) {
			if (name == null || name.isEmpty()) {
				throw new IllegalArgumentException("The claim name must not be empty");
			}
			this.name = name;
			this.requirement = requirement != null ? requirement : ClaimRequirement.VOLUNTARY;
			this.langTag = langTag;
			this.value = value;
			this.values = values;
			this.purpose = purpose;
			this.additional = additional;
		}

		/** Returns the claim name without language tag. */
		public String getClaimName() {
			return name;
		}

		/** Returns the claim name, with "#" and the language tag appended if requested and set. */
		public String getClaimName(final boolean withLangTag) {
			return withLangTag && langTag != null ? name + "#" + langTag : name;
		}

		public ClaimRequirement getClaimRequirement() {
			return requirement;
		}

		/** Returns the single requested value, {@code null} if none. */
		public String getValue() {
			return value;
		}

		public List<String> getValues() {
			return values;
		}

		/** Returns the purpose (OIDC Identity Assurance), {@code null} if none. */
		public String getPurpose() {
			return purpose;
		}

		/** Returns the JSON object for the entry, {@code null} for a plain voluntary request. */
		public JSONObject toJSONObject() {
			JSONObject o = new JSONObject();
			if (additional != null) {
				o.putAll(additional);
			}
			if (ClaimRequirement.ESSENTIAL.equals(requirement)) {
				o.put("essential", true);
			}
			if (value != null) {
				o.put("value", value);
			}
			if (values != null) {
				JSONArray a = new JSONArray();
				a.addAll(values);
				o.put("values", a);
			}
			if (purpose != null) {
				o.put("purpose", purpose);
			}
			return o.isEmpty() ? null : o;
		}

		/** Parses an entry from a claim name (with optional language tag) and its JSON value. */
		static Entry parse(final String key, final Object spec) throws ParseException {
			String name = key;
			LangTag tag = null;
			int i = key.indexOf('#');
			if (i > 0) {
				name = key.substring(0, i);
				try {
					tag = LangTag.parse(key.substring(i + 1));
				} catch (LangTagException e) {
					throw new ParseException("Invalid language tag in claim name " + key + ": " + e.getMessage(), e);
				}
			}
			if (spec == null) {
				return new Entry(name, ClaimRequirement.VOLUNTARY, tag, null, null, null, null);
			}
			if (!(spec instanceof Map)) {
				throw new ParseException("Invalid claim request for " + key + ": must be null or a JSON object");
			}
			Map<String, Object> additional = new LinkedHashMap<>();
			((Map<?, ?>) spec).forEach((k, v) -> additional.put(String.valueOf(k), v));
			Object essential = additional.remove("essential");
			if (essential != null && !(essential instanceof Boolean)) {
				throw new ParseException("Invalid essential member of claim request for " + key);
			}
			Object value = additional.remove("value");
			if (value != null && !(value instanceof String)) {
				value = value.toString();
			}
			List<String> values = null;
			Object vs = additional.remove("values");
			if (vs instanceof List) {
				values = new ArrayList<>();
				for (Object v: (List<?>) vs) {
					values.add(String.valueOf(v));
				}
			} else if (vs != null) {
				throw new ParseException("Invalid values member of claim request for " + key);
			}
			Object purpose = additional.remove("purpose");
			if (purpose != null && !(purpose instanceof String)) {
				throw new ParseException("Invalid purpose member of claim request for " + key);
			}
			return new Entry(name, Boolean.TRUE.equals(essential) ? ClaimRequirement.ESSENTIAL : ClaimRequirement.VOLUNTARY,
				tag, (String) value, values, (String) purpose, additional.isEmpty() ? null : additional);
		}
	}

	private final List<Entry> entries;

	/** Creates a new empty claims set request. */
	public ClaimsSetRequest() {
		entries = new ArrayList<>();
	}

	/** Creates a new claims set request with the given entries. */
	public ClaimsSetRequest(final Collection<Entry> entries) {
		this.entries = new ArrayList<>(entries);
	}

	/** Returns a copy of this request with the named claim added as voluntary, unless already present. */
	public ClaimsSetRequest add(final String claimName) {
		return add(new Entry(claimName));
	}

	/** Returns a copy of this request with the entry added, replacing one for the same name and language tag. */
	public ClaimsSetRequest add(final Entry entry) {
		List<Entry> list = new ArrayList<>(entries);
		list.removeIf(e -> e.getClaimName(true).equals(entry.getClaimName(true)));
		list.add(entry);
		return new ClaimsSetRequest(list);
	}

	/** Returns the entry for the claim name (without language tag), {@code null} if none. */
	public Entry get(final String claimName) {
		for (Entry e: entries) {
			if (e.getClaimName().equals(claimName)) {
				return e;
			}
		}
		return null;
	}

	public Collection<Entry> getEntries() {
		return Collections.unmodifiableList(entries);
	}

	/** Returns the requested claim names, optionally with language tags. */
	public Set<String> getClaimNames(final boolean withLangTag) {
		Set<String> names = new LinkedHashSet<>();
		entries.forEach(e -> names.add(e.getClaimName(withLangTag)));
		return names;
	}

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		entries.forEach(e -> o.put(e.getClaimName(true), e.toJSONObject()));
		return o;
	}

	@Override
	public String toString() {
		return toJSONObject().toJSONString();
	}

	/** Parses a claims set request, the "verified_claims" member is not part of it. */
	public static ClaimsSetRequest parse(final Map<String, Object> json) throws ParseException {
		List<Entry> list = new ArrayList<>();
		for (Map.Entry<String, Object> en: json.entrySet()) {
			if ("verified_claims".equals(en.getKey())) {
				continue;
			}
			list.add(Entry.parse(en.getKey(), en.getValue()));
		}
		return new ClaimsSetRequest(list);
	}
}
