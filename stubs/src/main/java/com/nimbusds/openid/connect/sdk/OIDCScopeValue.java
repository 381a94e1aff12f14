// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.nimbusds.oauth2.sdk.Scope;

/** Standard OpenID Connect scope values with the claims they imply (OIDC Core 5.4, 11). */
public final class OIDCScopeValue extends Scope.Value {

	private static final long serialVersionUID = 1L;

	public static final OIDCScopeValue OPENID = new OIDCScopeValue("openid", "sub");

	public static final OIDCScopeValue PROFILE = new OIDCScopeValue("profile", "name", "family_name", "given_name", "middle_name",
		"nickname", "preferred_username", "profile", "picture", "website", "gender", "birthdate", "zoneinfo", "locale", "updated_at");

	public static final OIDCScopeValue EMAIL = new OIDCScopeValue("email", "email", "email_verified");

	public static final OIDCScopeValue ADDRESS = new OIDCScopeValue("address", "address");

	public static final OIDCScopeValue PHONE = new OIDCScopeValue("phone", "phone_number", "phone_number_verified");

	public static final OIDCScopeValue OFFLINE_ACCESS = new OIDCScopeValue("offline_access");

	private static final OIDCScopeValue[] ALL = {OPENID, PROFILE, EMAIL, ADDRESS, PHONE, OFFLINE_ACCESS};

	private final Set<String> claims;

	private OIDCScopeValue(final String value, final String... claims) {
		super(value);
		this.claims = Collections.unmodifiableSet(new LinkedHashSet<>(java.util.List.of(claims)));
	}

	/** Returns the names of the claims the scope value implies (empty if none). */
	public Set<String> getClaimNames() {
		return claims;
	}

	/**
	 * Resolves the claim names implied by the standard OpenID scope values
	 * in the scope and by the custom scope value to claims mapping.
	 */
	public static Set<String> resolveClaimNames(final Scope scope, final Map<Scope.Value, Set<String>> customClaims) {
		Set<String> names = new LinkedHashSet<>();
		if (scope == null) {
			return names;
		}
		for (OIDCScopeValue v: ALL) {
			if (scope.contains(v)) {
				names.addAll(v.getClaimNames());
			}
		}
		if (customClaims != null) {
			customClaims.forEach((value, claimNames) -> {
				if (scope.contains(value) && claimNames != null) {
					names.addAll(claimNames);
				}
			});
		}
		return names;
	}
}
