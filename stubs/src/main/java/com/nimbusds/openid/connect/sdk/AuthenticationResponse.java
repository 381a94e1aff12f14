// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

/** OpenID Connect authentication response, success or error. */
public interface AuthenticationResponse {

	boolean indicatesSuccess();

	AuthenticationSuccessResponse toSuccessResponse();

	AuthenticationErrorResponse toErrorResponse();
}
