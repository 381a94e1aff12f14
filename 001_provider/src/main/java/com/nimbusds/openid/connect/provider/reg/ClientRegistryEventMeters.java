package com.nimbusds.openid.connect.provider.reg;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * Client registry event meters.
 */
public class ClientRegistryEventMeters {


	/**
	 * The new client registration request event meter.
	 */
	public final Meter newRegistrations = new Meter();


	/**
	 * The client registration read request event meter.
	 */
	public final Meter reads = new Meter();


	/**
	 * The client registration update request event meter.
	 */
	public final Meter updates = new Meter();


	/**
	 * The client registration delete request event meter.
	 */
	public final Meter deletions = new Meter();


	/**
	 * Creates a new client registry event meters instance.
	 */
	public ClientRegistryEventMeters() {

		// Register with the static monitor registry
		MonitorRegistries.register("clientStore.newRegistrations", newRegistrations);
		// Registration names go into a static shared registry, so creating more than one instance
		// registers under the same names again.
		MonitorRegistries.register("clientStore.reads", reads);
		MonitorRegistries.register("clientStore.updates", updates);
		MonitorRegistries.register("clientStore.deletions", deletions);
	}
}
