package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;

import net.jcip.annotations.Immutable;

/**
 * Random client authentication ID, created for each client authentication
 * attempt to correlate its log entries and plug-in calls.
 */
@Immutable
public final class RandomClientAuthenticationID extends ClientAuthenticationID {
	
	
	/**
	 * The byte length of the random value.
	 */
	public static final int BYTE_LENGTH = 12;
	
	
	/**
	 * Creates a new random client authentication ID.
	 */
	public RandomClientAuthenticationID() {
		super(BYTE_LENGTH);
	}
}
