// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/** UserInfo response, success or error. */
public abstract class UserInfoResponse {

	public abstract boolean indicatesSuccess();

	public abstract HTTPResponse toHTTPResponse();

	public UserInfoSuccessResponse toSuccessResponse() {
		return (UserInfoSuccessResponse) this;
	}

	public UserInfoErrorResponse toErrorResponse() {
		return (UserInfoErrorResponse) this;
	}
}
