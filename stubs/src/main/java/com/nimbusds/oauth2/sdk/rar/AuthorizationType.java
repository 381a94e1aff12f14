// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.rar;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Authorisation details type (RFC 9396 section 2). */
public final class AuthorizationType extends Identifier {

	private static final long serialVersionUID = 1L;

	public AuthorizationType(final String value) { super(value); }
}
