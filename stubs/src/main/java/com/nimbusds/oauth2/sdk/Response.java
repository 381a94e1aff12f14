// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/** Base of endpoint responses. */
public interface Response {

	boolean indicatesSuccess();

	HTTPResponse toHTTPResponse();
}
