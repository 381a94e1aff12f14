// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import java.util.Map;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

/** OpenID Connect token response with an ID token (OIDC Core 3.1.3.3). */
public class OIDCTokenResponse extends AccessTokenResponse {

	public OIDCTokenResponse(final OIDCTokens tokens) {
		this(tokens, null);
	}

	public OIDCTokenResponse(final OIDCTokens tokens, final Map<String, Object> customParams) {
		super(tokens, customParams);
	}
}
