package com.nimbusds.openid.connect.provider.spi.par;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context passed to a {@link PARValidator}.
 */
public interface ValidatorContext extends com.nimbusds.openid.connect.provider.spi.authz.ValidatorContext {


	/**
	 * Returns the registered information of the specified client.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 *
	 * @return The client information, {@code null} if the client is not
	 *         registered.
	 */
	@Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID);
}
