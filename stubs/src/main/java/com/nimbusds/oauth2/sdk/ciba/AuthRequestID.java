// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.ciba;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** CIBA authentication request ID (auth_req_id). */
public final class AuthRequestID extends Identifier {

	private static final long serialVersionUID = 1L;

	public AuthRequestID() { super(); }

	public AuthRequestID(final String value) { super(value); }
}
