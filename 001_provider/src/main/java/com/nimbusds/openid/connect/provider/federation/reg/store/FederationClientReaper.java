package com.nimbusds.openid.connect.provider.federation.reg.store;

import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClient;
import com.nimbusds.openid.connect.provider.reg.InternalClientDeletion;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scheduler for the periodic reaping of expired OpenID Federation client
 * registrations.
 */
public class FederationClientReaper {
	
	
	/**
	 * The name of the Java timer thread for reaping expired federation 
	 * client registrations.
	 */
	static final String THREAD_NAME = "expired-federation-client-reaper-timer";
	

	/**
	 * The federation client index.
	 */
	private final FederationClientIndex clientIndex;
	
	
	/**
	 * The client deletion service.
	 */
	private final InternalClientDeletion clientDeletion;


	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;


	/**
	 * The periodic timer for reaping expired federation client 
	 * registrations.
	 */
	private final Timer periodicTimer;


	/**
	 * Creates a new scheduler for the periodic reaping of expired 
	 * OpenID Federation client registrations.
	 *
	 * @param clientIndex    The federation client index.
	 * @param clientDeletion The client deletion service.
	 * @param tenantResolver The tenant resolver.
	 */
	public FederationClientReaper(final FederationClientIndex clientIndex,
				      final InternalClientDeletion clientDeletion,
				      final TenantResolver tenantResolver) {

		assert clientIndex != null;
		this.clientIndex = clientIndex;

		assert clientDeletion != null;
		this.clientDeletion = clientDeletion;

		assert tenantResolver != null;
		this.tenantResolver = tenantResolver;

		// The first run comes 5 minutes after construction, then every 5 minutes. The daemon timer
		// thread does not keep the JVM alive.
		final FederationClientReaper that = this;
		
		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				that.reapExpired();
			}
		};

		// As daemon
		periodicTimer = new Timer(THREAD_NAME, true);

		final long intervalMs = 5 * 60_000L; // 5 minutes
		periodicTimer.schedule(timerTask, intervalMs, intervalMs);
		
		ProviderLoggers.FED_REGISTRATION.info("[OP8042] Started periodic task for reaping expired federation client registrations");
	}


	/**
	 * Removes all expired federation client registrations.
	 *
	 * @return The number of deleted expired federation client 
	 *         registrations.
	 */
	public int reapExpired() {

		final AtomicInteger numDeleted = new AtomicInteger();

		// Index entries are removed even when the tenant can't be resolved. The client
		// registration is then left in place and is not counted.
		clientIndex.expire((tid, federationClient) -> {

			TenantContext tenantCtx;

			try {
				tenantCtx = tenantResolver.resolveTenantContext(tid);

			} catch (TenantUnavailableException e) {
				ProviderLoggers.FED_REGISTRATION.error("[OP8040]{} Tenant no longer available: {}", LogUtils.log(tid), e.getMessage());
				return;
			}

			// Only deletions the service reports as done are counted, so the returned number can
			// be lower than the number of expired index entries.
			// Clients registered under their entity ID have no separate client ID
			final boolean deleted = clientDeletion.delete(
				federationClient.getClientID() != null ? federationClient.getClientID() : federationClient.getEntityID().toClientID(),
				tenantCtx);

			if (deleted) {
				numDeleted.incrementAndGet();
			}
		});
		
		ProviderLoggers.FED_REGISTRATION.info("[OP8041] Reaped {} expired federation clients", numDeleted.get());
		return numDeleted.get();
	}


	/**
	 * Safely shuts down this expired client reaper.
	 */
	public void shutdown() {
		// Cancels future runs; a reap already in progress is allowed to finish.
		periodicTimer.cancel();
	}
}
