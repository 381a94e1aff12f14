// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Authorisation code. */
public final class AuthorizationCode extends Identifier {

	private static final long serialVersionUID = 1L;

	public AuthorizationCode() { super(); }

	public AuthorizationCode(final int byteLength) { super(byteLength); }

	public AuthorizationCode(final String value) { super(value); }
}
