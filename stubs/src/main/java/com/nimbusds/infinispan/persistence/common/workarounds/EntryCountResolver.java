// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.common.workarounds;


import org.infinispan.Cache;
import org.infinispan.context.Flag;


/**
 * Resolves the number of entries in a cache. A cache without a store is
 * counted in memory; a cache with a store is counted including the store.
 */
public class EntryCountResolver {


	/**
	 * The count strategy.
	 */
	public enum Strategy {

		/**
		 * Count the entries held in memory.
		 */
		MEMORY,

		/**
		 * Count the entries in memory and in the store(s).
		 */
		STORE
	}


	private final Cache<?,?> cache;

	private final Strategy strategy;


	public EntryCountResolver(final Cache<?,?> cache) {
		this.cache = cache;
		strategy = cache.getCacheConfiguration().persistence().usingStores() ? Strategy.STORE : Strategy.MEMORY;
	}


	public Strategy getStrategy() {
		return strategy;
	}


	public int getCount() {
		if (strategy == Strategy.MEMORY) {
			return cache.getAdvancedCache().withFlags(Flag.SKIP_CACHE_LOAD).size();
		}
		return cache.size();
	}
}
