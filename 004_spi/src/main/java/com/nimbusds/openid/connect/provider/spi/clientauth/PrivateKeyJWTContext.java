package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.jose.JWSHeader;

/**
 * Context of a {@code private_key_jwt} client authentication.
 */
public interface PrivateKeyJWTContext extends ClientAuthenticationContext {


	/**
	 * Returns the header of the client assertion JWS.
	 *
	 * @return The JWS header.
	 */
	JWSHeader getJWSHeader();
}
