// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.client;

/** Client type (RFC 6749 section 2.1). */
public enum ClientType {

	CONFIDENTIAL, PUBLIC
}
