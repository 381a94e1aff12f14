// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.monitor;


import java.util.function.IntSupplier;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;


/**
 * The shared metric and health check registries (Dropwizard metrics).
 */
public final class MonitorRegistries {


	private static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();


	private static final HealthCheckRegistry HEALTH_CHECK_REGISTRY = new HealthCheckRegistry();


	public static MetricRegistry getMetricRegistry() {
		return METRIC_REGISTRY;
	}


	public static HealthCheckRegistry getHealthCheckRegistry() {
		return HEALTH_CHECK_REGISTRY;
	}


	/**
	 * Registers a metric; one already registered under the name is
	 * replaced.
	 */
	public static synchronized void register(final String name, final Metric metric) {
		METRIC_REGISTRY.remove(name);
		METRIC_REGISTRY.register(name, metric);
	}


	/**
	 * Registers a gauge reporting an entry count.
	 */
	public static void registerEntryCountGauge(final String name, final IntSupplier entryCount) {
		register(name, (Gauge<Integer>)entryCount::getAsInt);
	}


	/**
	 * Registers a health check; one already registered under the name is
	 * replaced.
	 */
	public static synchronized void register(final String name, final HealthCheck healthCheck) {
		HEALTH_CHECK_REGISTRY.unregister(name);
		HEALTH_CHECK_REGISTRY.register(name, healthCheck);
	}


	private MonitorRegistries() {}
}
