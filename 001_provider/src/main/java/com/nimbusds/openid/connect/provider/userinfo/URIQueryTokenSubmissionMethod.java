package com.nimbusds.openid.connect.provider.userinfo;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;

/**
 * Detects the use of the {@code access_token} URI query parameter when
 * submitting a UserInfo request.
 */
class URIQueryTokenSubmissionMethod {


	/**
	 * Detects the use of the {@code access_token} URI query parameter when
	 * submitting a UserInfo request.
	 *
	 * @param httpRequest The UserInfo HTTP request. Must not be
	 *                    {@code null}.
	 *
	 * @return {@code true} if the {@code access_token} parameter was
	 *         detected, else {@code false}.
	 */
	static boolean detect(final HTTPRequest httpRequest) {

		// Only GET requests count, so an access_token parameter on any other method is not
		// reported here; a request with no query string yields false.
		return HTTPRequest.Method.GET.equals(httpRequest.getMethod()) &&
			httpRequest.getQueryParameters().containsKey("access_token");
	}
}
