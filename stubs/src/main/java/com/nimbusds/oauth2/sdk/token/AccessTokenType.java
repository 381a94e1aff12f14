// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import java.util.Locale;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Access token type; compared case-insensitively (RFC 6749 section 7.1). */
public final class AccessTokenType extends Identifier {

	private static final long serialVersionUID = 1L;

	public static final AccessTokenType BEARER = new AccessTokenType("Bearer");
	public static final AccessTokenType DPOP = new AccessTokenType("DPoP");
	public static final AccessTokenType MAC = new AccessTokenType("mac");
	public static final AccessTokenType N_A = new AccessTokenType("N_A");
	public static final AccessTokenType UNKNOWN = new AccessTokenType("unknown");

	public AccessTokenType(final String value) { super(value); }

	@Override
	public boolean equals(final Object o) { return o instanceof AccessTokenType && getValue().equalsIgnoreCase(((AccessTokenType) o).getValue()); }

	@Override
	public int hashCode() { return getValue().toLowerCase(Locale.ROOT).hashCode(); }
}
