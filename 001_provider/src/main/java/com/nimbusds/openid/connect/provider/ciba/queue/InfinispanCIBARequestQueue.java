package com.nimbusds.openid.connect.provider.ciba.queue;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TID;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * CIBA request queue on an Infinispan cache. Each pending request is keyed
 * by its {@link CIBARequestRecipient}: the subject, a slot number from 1 to
 * the configured maximum of pending requests per subject, and the tenant.
 * Entries expire with the request.
 */
@ThreadSafe
public class InfinispanCIBARequestQueue implements CIBARequestQueue<CIBARequestQueueConfiguration> {
	
	
	/**
	 * The name of the Infinispan cache for the queue.
	 */
	public static final String CACHE_NAME = "op.cibaRequestQueue";
	
	
	/**
	 * The queue configuration.
	 */
	private final CIBARequestQueueConfiguration config;
	
	
	/**
	 * The queue cache.
	 */
	private final Cache<CIBARequestRecipient, PendingCIBARequest> cache;
	
	
	/**
	 * Creates a new Infinispan based CIBA request queue. The cache gets a
	 * local default configuration if none is defined.
	 *
	 * @param config       The queue configuration. Must not be
	 *                     {@code null}.
	 * @param cacheManager The Infinispan cache manager. Must not be
	 *                     {@code null}.
	 */
	public InfinispanCIBARequestQueue(final CIBARequestQueueConfiguration config,
					  final EmbeddedCacheManager cacheManager) {
		
		this.config = Objects.requireNonNull(config);
		if (cacheManager.getCacheConfiguration(CACHE_NAME) == null) {
			cacheManager.defineConfiguration(CACHE_NAME, new ConfigurationBuilder().build());
		}
		cache = cacheManager.getCache(CACHE_NAME);
	}
	
	
	@Override
	public boolean isEnabled() {
		return config.enable;
	}
	
	
	@Override
	public CIBARequestQueueConfiguration getConfiguration() {
		return config;
	}
	
	
	@Override
	public void add(final Subject subject, final PendingCIBARequest request, final @Nullable TID tenantID)
		throws GeneralException {
		
		if (! isEnabled()) {
			throw new GeneralException(OAuth2Error.TEMPORARILY_UNAVAILABLE.setDescription("The CIBA request queue is disabled"));
		}
		
		for (int n = 1; n <= config.maxPendingRequestsPerSubject; n++) {
			if (cache.putIfAbsent(new CIBARequestRecipient(subject, n, tenantID), request, request.expiresIn(), TimeUnit.SECONDS) == null) {
				ProviderLoggers.CIBA.debug("[OP6860] Queued CIBA request: sub={} client_id={} n={}", subject, request.getClientID(), n);
				return;
			}
		}
		
		throw new GeneralException(OAuth2Error.TEMPORARILY_UNAVAILABLE.setDescription("Too many pending CIBA requests for the user"));
	}
	
	
	@Override
	public @Nullable PendingCIBARequest poll(final Subject subject, final @Nullable Base64URL sidKey, final @Nullable TID tenantID) {
		
		while (true) {
			Map.Entry<CIBARequestRecipient, PendingCIBARequest> oldest = null;
			
			for (int n = 1; n <= config.maxPendingRequestsPerSubject; n++) {
				CIBARequestRecipient recipient = new CIBARequestRecipient(subject, n, tenantID);
				PendingCIBARequest request = cache.get(recipient);
				if (request == null || request.isExpired()) {
					continue;
				}
				if (sidKey != null && request.niaSubjectSIDKey() != null && ! sidKey.equals(request.niaSubjectSIDKey())) {
					continue;
				}
				if (oldest == null || request.created().isBefore(oldest.getValue().created())) {
					oldest = Map.entry(recipient, request);
				}
			}
			
			if (oldest == null) {
				return null;
			}
			
			// Removal succeeds for one poller only, others look again
			if (cache.remove(oldest.getKey(), oldest.getValue())) {
				return oldest.getValue();
			}
		}
	}
}
