// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.infinispan;


import com.codahale.metrics.health.HealthCheck;
import com.nimbusds.common.monitor.MonitorRegistries;
import org.infinispan.health.HealthStatus;
import org.infinispan.lifecycle.ComponentStatus;
import org.infinispan.manager.EmbeddedCacheManager;


/**
 * Health checks of an Infinispan cache manager and its caches, registered
 * with {@link MonitorRegistries#getHealthCheckRegistry()}: one check named
 * {@code infinispan.<cache-name>} per defined cache, healthy when the cache
 * is running and its health status is not degraded.
 */
public final class InfinispanHealthChecks {


	public static void register(final EmbeddedCacheManager cacheManager) {

		for (String name: cacheManager.getCacheNames()) {
			MonitorRegistries.register("infinispan." + name, new HealthCheck() {
				@Override
				protected Result check() {
					if (cacheManager.getStatus() != ComponentStatus.RUNNING) {
						return Result.unhealthy("Cache manager status: " + cacheManager.getStatus());
					}
					if (!cacheManager.isRunning(name)) {
						return Result.unhealthy("Cache not running");
					}
					HealthStatus status = cacheManager.getHealth().getCacheHealth(java.util.Set.of(name))
						.stream().map(h -> h.getStatus()).findFirst().orElse(HealthStatus.HEALTHY);
					return status == HealthStatus.DEGRADED || status == HealthStatus.FAILED ? Result.unhealthy("Cache health: " + status) : Result.healthy();
				}
			});
		}
	}


	private InfinispanHealthChecks() {}
}
