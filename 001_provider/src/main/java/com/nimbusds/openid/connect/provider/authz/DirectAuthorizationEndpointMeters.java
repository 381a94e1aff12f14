package com.nimbusds.openid.connect.provider.authz;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * Custom runtime metered instances associated with the direct authorisation
 * endpoint.
 */
public class DirectAuthorizationEndpointMeters {


	/**
	 * The rate of successful requests.
	 */
	public final Meter successfulRequests;


	/**
	 * Creates a new metered instances associated with the direct
	 * authorisation endpoint.
	 */
	public DirectAuthorizationEndpointMeters() {
		// The meter is registered under a fixed name, so constructing a second instance registers
		// under the same name again.
		successfulRequests = new Meter();
		MonitorRegistries.register("directAuthzEndpoint.successfulRequests", successfulRequests);
	}
}
