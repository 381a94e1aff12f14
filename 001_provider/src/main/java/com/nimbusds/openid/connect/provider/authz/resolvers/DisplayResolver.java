package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Display;

/**
 * Helper for determining the requested display representation.
 */
public final class DisplayResolver {
	
	
	/**
	 * Resolves the display representation. If the authorisation request is
	 * an authentication request then the display can be explicitly
	 * specified.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 *
	 * @return The display representation.
	 */
	public static Display resolve(final AuthorizationRequest authzRequest) {
		
		// A plain OAuth 2.0 request has no display parameter and always gets the default.
		if (authzRequest instanceof AuthenticationRequest) {
			AuthenticationRequest authRequest = (AuthenticationRequest)authzRequest;
			
			Display requestedDisplay = authRequest.getDisplay();
			
			if (requestedDisplay != null) {
				// Display representation requested
				return requestedDisplay;
			}
		}
		
		// Also the result when an OpenID request leaves display unset.
		return Display.getDefault();
	}
	
	
	/** Private constructor. */
	private DisplayResolver() {}
}
