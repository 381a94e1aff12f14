// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import com.nimbusds.oauth2.sdk.ResponseType;

/** OpenID Connect response type values. */
public final class OIDCResponseTypeValue {

	/** The id_token response type value (OAuth 2.0 Multiple Response Types). */
	public static final ResponseType.Value ID_TOKEN = new ResponseType.Value("id_token");

	private OIDCResponseTypeValue() {
	}
}
