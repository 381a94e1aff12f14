// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

/** A success response. */
public interface SuccessResponse extends Response {
}
