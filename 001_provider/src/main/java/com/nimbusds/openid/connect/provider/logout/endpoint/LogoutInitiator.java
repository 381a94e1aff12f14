package com.nimbusds.openid.connect.provider.logout.endpoint;

/**
 * Logout initiator.
 */
public enum LogoutInitiator {
	
	
	/**
	 * OpenID Provider (OP).
	 */
	OP,
	
	
	/**
	 * Relying Party (RP).
	 */
	RP;
	
	
	/**
	 * Returns the default logout initiator.
	 *
	 * @return {@link #RP}
	 */
	public static LogoutInitiator getDefault() {
		// Used when no initiator is given, so logout is treated as relying-party initiated.
		return RP;
	}
}
