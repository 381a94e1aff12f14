// Stand-in for the maker's tenant manager class of this name (single-tenant operation; only the members this project calls).
package com.nimbusds.tenants.manager;


import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.nimbusds.oauth2.sdk.id.Issuer;


/**
 * The issuer aliases of a tenant: other issuer URLs it also answers on.
 * Configured in tenant property {@link #PROPERTY_NAME}, a comma and / or
 * space separated list.
 */
public final class IssuerAliases {


	/**
	 * The tenant property listing the aliases.
	 */
	public static final String PROPERTY_NAME = "op.issuerAliases";


	private final Set<Issuer> aliases;


	public IssuerAliases(final Set<Issuer> aliases) {
		this.aliases = aliases != null ? Collections.unmodifiableSet(new LinkedHashSet<>(aliases)) : Set.of();
	}


	/**
	 * Parses issuer aliases from a list string, empty if {@code null}.
	 */
	public static IssuerAliases parse(final String list) {
		Set<Issuer> set = new LinkedHashSet<>();
		if (list != null) {
			for (String s: list.split("[\\s,]+")) {
				if (!s.isEmpty()) {
					set.add(new Issuer(s));
				}
			}
		}
		return new IssuerAliases(set);
	}


	public boolean areConfigured() {
		return !aliases.isEmpty();
	}


	public boolean contains(final Issuer issuer) {
		return issuer != null && aliases.contains(issuer);
	}


	@Override
	public String toString() {
		return aliases.toString();
	}
}
