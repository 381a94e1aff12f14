// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.client;

import com.nimbusds.oauth2.sdk.Response;

/** Base of client registration responses. */
public abstract class ClientRegistrationResponse implements Response {
}
