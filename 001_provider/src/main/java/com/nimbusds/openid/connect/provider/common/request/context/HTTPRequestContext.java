package com.nimbusds.openid.connect.provider.common.request.context;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;

/**
 * HTTP request context.
 */
public interface HTTPRequestContext {


	/**
	 * Returns the encapsulated HTTP request for token authentication.
	 *
	 * @return The HTTP request.
	 */
	HTTPRequest getHTTPRequest();


}
