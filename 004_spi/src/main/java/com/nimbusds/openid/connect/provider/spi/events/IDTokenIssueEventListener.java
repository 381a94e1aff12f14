package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service Provider Interface (SPI) for listening to ID token issue
 * events. Implementations are loaded with {@link java.util.ServiceLoader};
 * several may be present.
 */
public interface IDTokenIssueEventListener extends Lifecycle {


	/**
	 * Receives notification of an issued ID token.
	 *
	 * @param event        The ID token issue event. Must not be
	 *                     {@code null}.
	 * @param eventContext The event context. Must not be {@code null}.
	 */
	void idTokenIssued(final IDTokenIssueEvent event, final EventContext eventContext);
}
