package com.nimbusds.openid.connect.provider.token.client;

import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.clientauth.ClientIDResolver;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token endpoint client ID resolver.
 */
@Immutable
public class TokenEndpointClientIDResolver implements ClientIDResolver {


	/**
	 * The resolved client ID, {@code null} if none.
	 */
	private final @Nullable ClientID clientID;


	/**
	 * Creates a new token endpoint client ID resolver.
	 *
	 * @param tokenRequest The token request. Must not be
	 *                     {@code null}.
	 */
	TokenEndpointClientIDResolver(final TokenRequest tokenRequest) {

		if (tokenRequest.getClientAuthentication() != null) {
			// The client authentication takes precedence over a
			// plain client_id parameter
			clientID = tokenRequest.getClientAuthentication().getClientID();
		} else if (tokenRequest.getClientID() != null) {
			// The plain client_id parameter is used only when no client authentication is present;
			// a request carrying neither resolves to a null ID.
			clientID = tokenRequest.getClientID();
		} else {
			clientID = null;
		}
	}


	/**
	 * Returns the ID fixed at construction, so repeated calls always give the same result, null
	 * included.
	 */
	@Override
	public @Nullable ClientID getClientID() {

		return clientID;
	}
}
