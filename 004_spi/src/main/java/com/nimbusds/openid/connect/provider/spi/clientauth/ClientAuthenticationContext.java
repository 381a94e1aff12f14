package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

/**
 * Context of a client authentication attempt.
 */
public interface ClientAuthenticationContext {


	/**
	 * Returns the registered information of the authenticating client.
	 *
	 * @return The client information.
	 */
	OIDCClientInformation getOIDCClientInformation();


	/**
	 * Returns the identifier of the client authentication attempt.
	 *
	 * @return The client authentication ID.
	 */
	ClientAuthenticationID getID();


	/**
	 * Returns the OpenID provider issuer.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();
}
