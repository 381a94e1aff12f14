// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.trust;

import java.util.LinkedHashSet;

/** A set of resolved trust chains. */
public class TrustChainSet extends LinkedHashSet<TrustChain> {

	private static final long serialVersionUID = 1L;

	/** Returns the shortest chain, the first found if several, {@code null} if empty. */
	public TrustChain getShortest() {
		TrustChain shortest = null;
		for (TrustChain c: this) {
			if (shortest == null || c.length() < shortest.length()) {
				shortest = c;
			}
		}
		return shortest;
	}
}
