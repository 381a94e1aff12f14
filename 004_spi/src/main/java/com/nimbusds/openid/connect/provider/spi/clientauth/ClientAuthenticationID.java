package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.oauth2.sdk.id.Identifier;

import net.jcip.annotations.Immutable;

/**
 * Identifier of a client authentication attempt, for correlating log
 * and audit records.
 */
@Immutable
public class ClientAuthenticationID extends Identifier {


	/**
	 * Creates a new client authentication identifier with the specified
	 * value.
	 *
	 * @param value The identifier value. Must not be {@code null} or
	 *              empty.
	 */
	public ClientAuthenticationID(final String value) {
		super(value);
	}


	/**
	 * Creates a new random client authentication identifier.
	 *
	 * @param byteLength The byte length of the random value.
	 */
	public ClientAuthenticationID(final int byteLength) {
		super(byteLength);
	}

}
