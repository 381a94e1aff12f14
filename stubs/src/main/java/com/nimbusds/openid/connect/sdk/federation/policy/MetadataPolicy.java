// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.policy;

import java.util.*;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.openid.connect.sdk.federation.policy.language.PolicyViolationException;

/**
 * Metadata policy for one entity type: per metadata parameter a set of
 * operators value, add, default, one_of, subset_of, superset_of and
 * essential (OpenID Federation 1.0, 6.1).
 */
public class MetadataPolicy {

	/**
	 * This stub accepts only these seven operators, unlike the SDK, whose parse methods can also
	 * take a policy operation factory that supplies other operators.
	 */
	private static final List<String> OPERATORS = List.of("value", "add", "default", "one_of", "subset_of", "superset_of", "essential");

	/** Parameter name to operator name to operator value. */
	private final Map<String, Map<String, Object>> entries = new LinkedHashMap<>();

	public MetadataPolicy() {
	}

	/** Puts the operators for a metadata parameter. */
	public void put(final String parameter, final Map<String, Object> operators) {
		entries.put(parameter, new LinkedHashMap<>(operators));
	}

	/** Returns the operators for a metadata parameter, {@code null} if none. */
	public Map<String, Object> get(final String parameter) {
		return entries.get(parameter);
	}

	/** Parses a metadata policy JSON object for one entity type. */
	public static MetadataPolicy parse(final Map<String, Object> json) throws PolicyViolationException {
		MetadataPolicy policy = new MetadataPolicy();
		if (json == null) {
			return policy;
		}
		for (Map.Entry<String, Object> en: json.entrySet()) {
			if (!(en.getValue() instanceof Map)) {
				throw new PolicyViolationException("Invalid policy for metadata parameter " + en.getKey());
			}
			Map<String, Object> ops = new LinkedHashMap<>();
			for (Map.Entry<?, ?> op: ((Map<?, ?>) en.getValue()).entrySet()) {
				String name = String.valueOf(op.getKey());
				Object v = op.getValue();
				if (!OPERATORS.contains(name)) {
					throw new PolicyViolationException("Unsupported policy operator " + name + " for " + en.getKey());
				}
				if ((name.equals("add") || name.endsWith("_of")) && !(v instanceof List)) {
					throw new PolicyViolationException("The " + name + " operator for " + en.getKey() + " must be a JSON array");
				}
				if (name.equals("essential") && !(v instanceof Boolean)) {
					throw new PolicyViolationException("The essential operator for " + en.getKey() + " must be a boolean");
				}
				ops.put(name, v);
			}
			check(en.getKey(), ops);
			policy.entries.put(en.getKey(), ops);
		}
		return policy;
	}

	private static List<Object> list(final Object o) {
		if (o == null) {
			return null;
		}
		return o instanceof List ? new ArrayList<>((List<?>) o) : new ArrayList<>(List.of(o));
	}

	/** Checks the consistency of the operators of one parameter. */
	private static void check(final String param, final Map<String, Object> ops) throws PolicyViolationException {
		List<Object> subsetOf = list(ops.get("subset_of"));
		List<Object> supersetOf = list(ops.get("superset_of"));
		if (subsetOf != null && supersetOf != null && !subsetOf.containsAll(supersetOf)) {
			throw new PolicyViolationException("Policy conflict for " + param + ": superset_of not a subset of subset_of");
		}
		List<Object> oneOf = list(ops.get("one_of"));
		Object value = ops.get("value");
		if (value != null && oneOf != null && !oneOf.contains(value)) {
			throw new PolicyViolationException("Policy conflict for " + param + ": value not in one_of");
		}
		if (value != null && subsetOf != null && !subsetOf.containsAll(list(value))) {
			throw new PolicyViolationException("Policy conflict for " + param + ": value not a subset of subset_of");
		}
		List<Object> add = list(ops.get("add"));
		if (add != null && subsetOf != null && !subsetOf.containsAll(add)) {
			throw new PolicyViolationException("Policy conflict for " + param + ": add not a subset of subset_of");
		}
	}

	/** Combines a superior policy with a subordinate one (OpenID Federation 1.0, 6.1.3.2). */
	public static MetadataPolicy combine(final MetadataPolicy superior, final MetadataPolicy subordinate) throws PolicyViolationException {
		MetadataPolicy out = new MetadataPolicy();
		Set<String> params = new LinkedHashSet<>(superior.entries.keySet());
		params.addAll(subordinate.entries.keySet());
		for (String p: params) {
			Map<String, Object> a = superior.entries.getOrDefault(p, Map.of());
			Map<String, Object> b = subordinate.entries.getOrDefault(p, Map.of());
			Map<String, Object> c = new LinkedHashMap<>(a);
			for (Map.Entry<String, Object> op: b.entrySet()) {
				String name = op.getKey();
				Object bv = op.getValue();
				if (!a.containsKey(name)) {
					c.put(name, bv);
					continue;
				}
				Object av = a.get(name);
				switch (name) {
					case "value":
					case "default":
						if (!Objects.equals(av, bv)) {
							throw new PolicyViolationException("Policy conflict for " + p + ": different " + name + " values");
						}
						break;
					case "add":
					case "superset_of": {
						List<Object> u = list(av);
						for (Object v: list(bv)) {
							if (!u.contains(v)) {
								u.add(v);
							}
						}
						c.put(name, u);
						break;
					}
					case "one_of":
					case "subset_of": {
						List<Object> i = list(av);
						i.retainAll(list(bv));
						if (i.isEmpty() && "one_of".equals(name)) {
							throw new PolicyViolationException("Policy conflict for " + p + ": empty one_of intersection");
						}
						c.put(name, i);
						break;
					}
					case "essential":
						c.put(name, Boolean.TRUE.equals(av) || Boolean.TRUE.equals(bv));
						break;
					default:
						break;
				}
			}
			check(p, c);
			out.entries.put(p, c);
		}
		return out;
	}

	/** Applies the policy to the metadata, returning the resulting metadata (OpenID Federation 1.0, 6.1.4.2). */
	public JSONObject apply(final JSONObject metadata) throws PolicyViolationException {
		JSONObject out = metadata != null ? new JSONObject(metadata) : new JSONObject();
		for (Map.Entry<String, Map<String, Object>> en: entries.entrySet()) {
			String p = en.getKey();
			Map<String, Object> ops = en.getValue();
			if (ops.containsKey("value")) {
				if (ops.get("value") == null) {
					out.remove(p);
				} else {
					out.put(p, ops.get("value"));
				}
			}
			if (ops.containsKey("add")) {
				List<Object> cur = out.containsKey(p) ? list(out.get(p)) : new ArrayList<>();
				for (Object v: list(ops.get("add"))) {
					if (!cur.contains(v)) {
						cur.add(v);
					}
				}
				out.put(p, toJSONArray(cur));
			}
			if (ops.containsKey("default") && !out.containsKey(p) && ops.get("default") != null) {
				out.put(p, ops.get("default"));
			}
			if (ops.containsKey("one_of") && out.containsKey(p) && !list(ops.get("one_of")).contains(out.get(p))) {
				throw new PolicyViolationException("Metadata parameter " + p + " not one of " + ops.get("one_of"));
			}
			if (ops.containsKey("subset_of") && out.containsKey(p)) {
				List<Object> cur = list(out.get(p));
				cur.retainAll(list(ops.get("subset_of")));
				if (cur.isEmpty()) {
					out.remove(p);
				} else if (out.get(p) instanceof List) {
					out.put(p, toJSONArray(cur));
				}
			}
			if (ops.containsKey("superset_of") && out.containsKey(p) && !list(out.get(p)).containsAll(list(ops.get("superset_of")))) {
				throw new PolicyViolationException("Metadata parameter " + p + " not a superset of " + ops.get("superset_of"));
			}
			if (Boolean.TRUE.equals(ops.get("essential")) && !out.containsKey(p)) {
				throw new PolicyViolationException("Missing essential metadata parameter " + p);
			}
		}
		return out;
	}

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		entries.forEach((p, ops) -> o.put(p, new JSONObject(ops)));
		return o;
	}

	public String toJSONString() {
		return toJSONObject().toJSONString();
	}

	@Override
	public String toString() {
		return toJSONString();
	}

	private static JSONArray toJSONArray(final java.util.Collection<?> c) {
		JSONArray a = new JSONArray();
		a.addAll(c);
		return a;
	}
}
