// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.util.*;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** OAuth 2.0 scope: an ordered, mutable set of scope values (RFC 6749 section 3.3). */
public class Scope extends LinkedHashSet<Scope.Value> {

	private static final long serialVersionUID = 1L;

	/** A scope value. */
	public static class Value extends Identifier {

		private static final long serialVersionUID = 1L;

		public Value(final String value) { super(value); }
	}

	public Scope() { }

	public Scope(final Scope scope) { if (scope != null) addAll(scope); }

	public Scope(final Value... values) { for (Value v : values) if (v != null) add(v); }

	public Scope(final String... values) { for (String v : values) if (v != null) add(v); }

	public boolean add(final String value) { return add(new Value(value)); }

	public boolean contains(final String value) { return contains(new Value(value)); }

	public List<String> toStringList() {
		List<String> out = new ArrayList<>(size());
		for (Value v : this) out.add(v.getValue());
		return out;
	}

	/** Space-separated scope values. */
	@Override
	public String toString() { return String.join(" ", toStringList()); }

	public static Scope parse(final Collection<String> values) {
		if (values == null) return null;
		Scope s = new Scope();
		for (String v : values) if (v != null && !v.isBlank()) s.add(v.trim());
		return s;
	}

	/** Parses a space-separated scope string; null for null input. */
	public static Scope parse(final String s) {
		if (s == null) return null;
		Scope scope = new Scope();
		for (String t : s.trim().split("\\s+")) if (!t.isEmpty()) scope.add(t);
		return scope;
	}
}
