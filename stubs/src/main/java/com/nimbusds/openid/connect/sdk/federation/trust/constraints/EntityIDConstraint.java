// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.federation.trust.constraints;

import java.net.URI;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;

/**
 * Naming constraint on entity IDs (OpenID Federation 1.0, 6.2.2, after
 * RFC 5280 4.2.1.10): a host name matches that host only, a value starting
 * with "." matches any subdomain, a full URL matches that entity ID only.
 */
public final class EntityIDConstraint {

	private final String value;

	private EntityIDConstraint(final String value) {
		this.value = value;
	}

	/** Returns {@code true} if the entity ID satisfies the constraint. */
	public boolean matches(final EntityID entityID) {
		if (value.contains("://")) {
			return value.equals(entityID.getValue());
		}
		String host = URI.create(entityID.getValue()).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase();
		return value.startsWith(".") ? host.endsWith(value) : host.equals(value);
	}

	@Override
	public String toString() {
		return value;
	}

	public static EntityIDConstraint parse(final String s) throws ParseException {
		if (s == null || s.isBlank() || s.contains(" ")) {
			throw new ParseException("Invalid entity ID constraint: " + s);
		}
		if (s.contains("://")) {
			EntityID.parse(s);
			return new EntityIDConstraint(s);
		}
		return new EntityIDConstraint(s.toLowerCase());
	}
}
