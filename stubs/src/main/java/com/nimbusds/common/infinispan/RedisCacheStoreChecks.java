// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.infinispan;


import java.util.Locale;

import org.infinispan.configuration.cache.Configuration;
import org.infinispan.configuration.cache.StoreConfiguration;
import org.infinispan.manager.EmbeddedCacheManager;


/**
 * Start-up checks of caches backed by a Redis store: a Redis store keeps
 * the one copy of the data for all nodes, so in a clustered cache it must be
 * declared shared, or each node would write its own copy.
 */
public final class RedisCacheStoreChecks {


	/**
	 * Checks the caches of the cache manager.
	 *
	 * @throws IllegalStateException If a check fails.
	 */
	public static void check(final EmbeddedCacheManager cacheManager) {

		for (String name: cacheManager.getCacheNames()) {
			Configuration config = cacheManager.getCacheConfiguration(name);
			if (config == null) {
				continue;
			}
			for (StoreConfiguration store: config.persistence().stores()) {
				boolean redis = store.getClass().getName().toLowerCase(Locale.ROOT).contains("redis");
				if (redis && config.clustering().cacheMode().isClustered() && !store.shared()) {
					throw new IllegalStateException("The Redis store of clustered cache " + name + " must be shared");
				}
			}
		}
	}


	private RedisCacheStoreChecks() {}
}
