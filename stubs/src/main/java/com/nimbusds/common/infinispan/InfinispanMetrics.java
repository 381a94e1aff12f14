// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.infinispan;


import com.codahale.metrics.Gauge;
import com.nimbusds.common.monitor.MonitorRegistries;
import org.infinispan.context.Flag;
import org.infinispan.manager.EmbeddedCacheManager;


/**
 * Infinispan metrics, registered with
 * {@link MonitorRegistries#getMetricRegistry()}: the number of cluster
 * members ({@code infinispan.numClusterMembers}) and, per running cache,
 * the number of entries held in memory
 * ({@code infinispan.<cache-name>.numEntriesInMemory}).
 */
public final class InfinispanMetrics {


	public static void register(final EmbeddedCacheManager cacheManager) {

		MonitorRegistries.register("infinispan.numClusterMembers",
			(Gauge<Integer>)() -> cacheManager.getMembers() != null ? cacheManager.getMembers().size() : 1);

		for (String name: cacheManager.getCacheNames()) {
			MonitorRegistries.register("infinispan." + name + ".numEntriesInMemory", (Gauge<Integer>)() ->
				cacheManager.isRunning(name)
					? cacheManager.getCache(name).getAdvancedCache().withFlags(Flag.SKIP_CACHE_LOAD).size()
					: 0);
		}
	}


	private InfinispanMetrics() {}
}
