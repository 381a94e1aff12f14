// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.infinispan;


import org.infinispan.Cache;
import org.infinispan.configuration.cache.Configuration;
import org.infinispan.configuration.cache.StoreConfiguration;
import org.infinispan.context.Flag;


/**
 * Work-arounds for caches that front a shared external store without
 * keeping state of their own ("stateless"): the local in-memory copy is
 * dropped before each read so that changes made by other nodes through the
 * store are seen.
 */
public class CacheWorkArounds<K,V> {


	private final Cache<K,V> cache;


	private final boolean stateless;


	public CacheWorkArounds(final Cache<K,V> cache) {
		this.cache = cache;
		stateless = isStateless(cache.getCacheConfiguration());
	}


	/**
	 * A cache is stateless when it is local (not clustered) and all its
	 * data lives in one or more shared stores.
	 */
	static boolean isStateless(final Configuration config) {
		if (config.clustering().cacheMode().isClustered() || config.persistence().stores().isEmpty()) {
			return false;
		}
		for (StoreConfiguration store: config.persistence().stores()) {
			if (!store.shared()) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Clears the in-memory copy (not the store) of a stateless cache; does
	 * nothing otherwise.
	 */
	public void clearCacheIfStateless() {
		if (stateless) {
			cache.getAdvancedCache().withFlags(Flag.SKIP_CACHE_STORE).clear();
		}
	}
}
