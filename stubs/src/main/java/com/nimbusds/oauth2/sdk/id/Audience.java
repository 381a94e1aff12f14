// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.id;

import java.net.URI;
import java.util.*;

/** Audience (aud) value. */
public final class Audience extends Identifier {

	private static final long serialVersionUID = 1L;

	public Audience() { super(); }

	public Audience(final String value) { super(value); }

	public Audience(final URI value) { super(value.toString()); }

	public Audience(final Identifier value) { super(value.getValue()); }

	public List<Audience> toSingleAudienceList() { return Collections.singletonList(this); }

	public static List<Audience> create(final List<String> values) {
		if (values == null) return null;
		List<Audience> out = new ArrayList<>(values.size());
		for (String s : values) out.add(new Audience(s));
		return out;
	}

	public static List<Audience> create(final String... values) { return values == null ? null : create(Arrays.asList(values)); }

	public static List<String> toStringList(final List<Audience> audList) { return audList == null ? null : Identifier.toStringList(audList); }

	public static boolean matchesAny(final Collection<Audience> c1, final Collection<Audience> c2) {
		if (c1 == null || c2 == null) return false;
		for (Audience a : c1) if (c2.contains(a)) return true;
		return false;
	}
}
