package com.nimbusds.openid.connect.provider.spi;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provider services made available to Service Provider Interface (SPI)
 * implementations.
 */
public interface ServiceContext {


	/**
	 * Returns the registered information for the specified client.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 *
	 * @return The client information, {@code null} if the client is not
	 *         registered.
	 */
	@Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID);
}
