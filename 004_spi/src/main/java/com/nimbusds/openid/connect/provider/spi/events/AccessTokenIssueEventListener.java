package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service Provider Interface (SPI) for listening to access token issue
 * events. Implementations are loaded with {@link java.util.ServiceLoader};
 * several may be present.
 */
public interface AccessTokenIssueEventListener extends Lifecycle {


	/**
	 * Receives notification of an issued access token.
	 *
	 * @param event        The access token issue event. Must not be
	 *                     {@code null}.
	 * @param eventContext The event context. Must not be {@code null}.
	 */
	void accessTokenIssued(final AccessTokenIssueEvent event, final EventContext eventContext);
}
