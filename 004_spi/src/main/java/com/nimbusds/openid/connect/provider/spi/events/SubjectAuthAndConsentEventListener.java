package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service Provider Interface (SPI) for listening to subject (end-user)
 * authentication and consent events.
 */
public interface SubjectAuthAndConsentEventListener extends Lifecycle {


	/**
	 * Receives notification of a subject authentication and consent.
	 *
	 * @param event        The event. Must not be {@code null}.
	 * @param eventContext The event context. Must not be {@code null}.
	 */
	void subjectAuthenticatedAndConsented(final SubjectAuthAndConsentEvent event, final EventContext eventContext);
}
