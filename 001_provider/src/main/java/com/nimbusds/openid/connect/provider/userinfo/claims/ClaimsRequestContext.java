package com.nimbusds.openid.connect.provider.userinfo.claims;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;

import net.jcip.annotations.Immutable;

/**
 * The claims source request context.
 */
@Immutable
public final class ClaimsRequestContext implements ClaimsSourceRequestContext {
	
	
	/**
	 * The client ID.
	 */
	private final ClientID clientID;
	
	
	/**
	 * The client IP address.
	 */
	private final String clientIPAddress;
	
	
	/**
	 * The access token. Optional.
	 */
	private final AccessToken accessToken;
	
	
	/**
	 * Creates a new claims request context.
	 *
	 * @param clientID        The client ID. Must not be {@code null}.
	 * @param clientIPAddress The client IP address, {@code null} if 
	 *                        not known.
	 * @param accessToken     The access token, {@code null} if not 
	 *                        available.
	 */
	public ClaimsRequestContext(final ClientID clientID, 
				    final String clientIPAddress, 
				    final AccessToken accessToken) {
		
		// Only the client ID is required; the IP address and the access token may be null and are
		// stored unchanged.
		if (clientID == null) {
			throw new IllegalArgumentException("The client_id must not be null");
		}
		
		this.clientID = clientID;
		
		this.clientIPAddress = clientIPAddress;
		
		this.accessToken = accessToken;
	}
	
	
	@Override
	public ClientID getClientID() {
	
		return clientID;
	}
	
	
	@Override
	public String getClientIPAddress() {
	
		return clientIPAddress;
	}


	/**
	 * The stored access token is returned as given, so this is null when none was passed in.
	 */
	@Override
	public AccessToken getUserInfoAccessToken() {

		return accessToken;
	}
}
