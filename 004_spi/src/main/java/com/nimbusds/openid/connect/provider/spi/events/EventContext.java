package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

/**
 * Context of a provider event.
 */
public interface EventContext {


	/**
	 * Returns the OpenID provider issuer.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();


	/**
	 * Returns the registered information of the client concerned by the
	 * event.
	 *
	 * @return The client information.
	 */
	OIDCClientInformation getOIDCClientInformation();


	/**
	 * Returns a signer of JWTs with the provider key, for example to
	 * sign event tokens.
	 *
	 * @return The JWT signer.
	 */
	JWTSigner getJWTSigner();
}
