// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk;

import java.util.ArrayList;
import java.util.List;

/** Selects the keys of a JWK set that meet a matcher, in set order. */
public final class JWKSelector {

	private final JWKMatcher matcher;

	public JWKSelector(final JWKMatcher matcher) {
		if (matcher == null) throw new IllegalArgumentException("The JWK matcher must not be null");
		this.matcher = matcher;
	}

	public List<JWK> select(final JWKSet jwkSet) {
		List<JWK> out = new ArrayList<>();
		if (jwkSet == null) return out;
		for (JWK k : jwkSet.getKeys()) if (k != null && matcher.matches(k)) out.add(k);
		return out;
	}
}
