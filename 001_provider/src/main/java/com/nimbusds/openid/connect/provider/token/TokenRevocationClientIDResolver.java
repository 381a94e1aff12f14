package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.oauth2.sdk.TokenRevocationRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.clientauth.ClientIDResolver;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The token revocation endpoint client ID resolver, retrieves the client
 * ID from the client authentication of the revocation request (if
 * present), else from its {@code client_id} parameter (public clients).
 */
@Immutable
public class TokenRevocationClientIDResolver implements ClientIDResolver {
	
	
	/**
	 * The client ID.
	 */
	private final @Nullable ClientID clientID;
	
	
	/**
	 * Creates a new token revocation endpoint client ID resolver for the
	 * specified request.
	 *
	 * @param request The token revocation request. Must not be
	 *                {@code null}.
	 */
	public TokenRevocationClientIDResolver(final TokenRevocationRequest request) {
		if (request.getClientAuthentication() != null) {
			clientID = request.getClientAuthentication().getClientID();
		} else {
			clientID = request.getClientID();
		}
	}
	
	
	@Override
	public @Nullable ClientID getClientID() {
		return clientID;
	}
}
