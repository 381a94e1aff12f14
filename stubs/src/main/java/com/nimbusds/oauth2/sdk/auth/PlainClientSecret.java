// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth;

import java.util.Objects;

import com.nimbusds.oauth2.sdk.id.ClientID;

/** Base of client_secret_basic and client_secret_post. */
public abstract class PlainClientSecret extends ClientAuthentication {

	private final Secret secret;

	protected PlainClientSecret(final ClientAuthenticationMethod method, final ClientID clientID, final Secret secret) {
		super(method, clientID);
		this.secret = Objects.requireNonNull(secret);
	}

	public Secret getClientSecret() { return secret; }
}
