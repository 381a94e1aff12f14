package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.openid.connect.sdk.AuthenticationRequest;

/**
 * Helper for determining if the authentication time was requested.
 */
public final class AuthenticationTimeRequestResolver {
	
	
	/**
	 * Determines whether the authentication time was requested.
	 *
	 * @param authRequest The authentication request. Must not be
	 *                    {@code null}.
	 *
	 * @return {@code true} if the authentication time was requested,
	 * {@code false} otherwise.
	 */
	public static boolean includeAuthTime(final AuthenticationRequest authRequest) {
	
		// A max_age (zero included) makes auth_time mandatory, so the claims request is not
		// consulted; without one (negative value) it falls through to it.
		if (authRequest.getMaxAge() >= 0) {
			return true;
		}
		
		if (authRequest.getOIDCClaims() == null ||
			authRequest.getOIDCClaims().getIDTokenClaimsRequest() == null) {
			// Without an ID token claims request there is nowhere auth_time could have been asked
			// for.
			return false;
		}
		
		// Only ID token claims count here; auth_time requested for the UserInfo endpoint does not
		// trigger inclusion.
		return authRequest.getOIDCClaims()
			.getIDTokenClaimsRequest()
			.getClaimNames(false)
			.contains("auth_time");
	}
	
	
	/** Private constructor. */
	private AuthenticationTimeRequestResolver() {}
}
