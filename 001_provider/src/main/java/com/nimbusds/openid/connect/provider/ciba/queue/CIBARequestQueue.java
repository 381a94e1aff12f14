package com.nimbusds.openid.connect.provider.ciba.queue;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TID;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * CIBA request queue. Pending CIBA requests wait here until the end-user's
 * authentication device polls them through the CIBA sessions API.
 *
 * @param <T> The queue configuration type.
 */
public interface CIBARequestQueue<T extends CIBARequestQueueConfiguration> {
	
	
	/**
	 * Returns {@code true} if the queue is enabled.
	 *
	 * @return {@code true} if enabled.
	 */
	boolean isEnabled();
	
	
	/**
	 * Returns the queue configuration.
	 *
	 * @return The configuration.
	 */
	T getConfiguration();
	
	
	/**
	 * Adds a pending CIBA request for the specified subject.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param request  The pending CIBA request. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 *
	 * @throws GeneralException If the queue is disabled or too many
	 *                          requests are pending for the subject.
	 */
	void add(final Subject subject, final PendingCIBARequest request, final @Nullable TID tenantID)
		throws GeneralException;
	
	
	/**
	 * Removes and returns the oldest pending CIBA request for the
	 * specified subject.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param sidKey   The NIA subject session ID key of the poller,
	 *                 {@code null} if polled with a bearer token.
	 *                 Requests bound to another session are skipped.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 *
	 * @return The pending CIBA request, {@code null} if none.
	 */
	@Nullable PendingCIBARequest poll(final Subject subject, final @Nullable Base64URL sidKey, final @Nullable TID tenantID);
}
