// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

/** UserInfo success response (OIDC Core 5.3.2): plain JSON claims or a signed and / or encrypted JWT. */
public class UserInfoSuccessResponse extends UserInfoResponse {

	private final UserInfo claims;

	private final JWT jwt;

	public UserInfoSuccessResponse(final UserInfo claims) {
		this.claims = claims;
		this.jwt = null;
	}

	public UserInfoSuccessResponse(final JWT jwt) {
		this.claims = null;
		this.jwt = jwt;
	}

	public UserInfo getUserInfo() {
		return claims;
	}

	@Override
	public boolean indicatesSuccess() {
		return true;
	}

	@Override
	public HTTPResponse toHTTPResponse() {
		HTTPResponse r = new HTTPResponse(HTTPResponse.SC_OK);
		if (jwt != null) {
			r.setHeader("Content-Type", "application/jwt; charset=UTF-8");
			r.setContent(jwt.serialize());
		} else {
			r.setHeader("Content-Type", "application/json; charset=UTF-8");
			r.setContent(claims.toJSONString());
		}
		r.setCacheControl("no-store");
		return r;
	}
}
