package com.nimbusds.openid.connect.provider.token;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * Token revocation endpoint monitoring meters.
 */
public class TokenRevocationMeters {


	/**
	 * Successful token revocation requests.
	 */
	public final Meter successfulRequests = new Meter();


	/**
	 *  Invalid token revocation requests.
	 */
	public final Meter invalidRequests = new Meter();


	/**
	 * Invalid client errors.
	 */
	public final Meter invalidClientErrors= new Meter();


	/**
	 * Invalid tokens revocation requests.
	 */
	public final Meter invalidTokens = new Meter();


	/**
	 * Token revocation token server errors.
	 */
	public final Meter serverErrors = new Meter();


	/**
	 * Creates a new set of token revocation endpoint meters.
	 */
	public TokenRevocationMeters() {

		// Setup monitoring
		MonitorRegistries.register("tokenRevocationEndpoint.successfulRequests", successfulRequests);
		MonitorRegistries.register("tokenRevocationEndpoint.invalidClientErrors", invalidClientErrors);
		MonitorRegistries.register("tokenRevocationEndpoint.invalidRequests", invalidRequests);
		MonitorRegistries.register("tokenRevocationEndpoint.invalidTokens", invalidTokens);
		MonitorRegistries.register("tokenRevocationEndpoint.serverErrors", serverErrors);
	}
}
