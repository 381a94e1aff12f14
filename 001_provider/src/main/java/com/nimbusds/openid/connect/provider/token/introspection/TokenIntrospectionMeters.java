package com.nimbusds.openid.connect.provider.token.introspection;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * Token introspection monitoring meters.
 */
public class TokenIntrospectionMeters {

	/**
	 * Active tokens.
	 */
	public final Meter activeTokens;


	/**
	 * Inactive tokens.
	 */
	public final Meter inactiveTokens;


	/**
	 * Invalid requests.
	 */
	public final Meter invalidRequests;


	/**
	 * Invalid client errors (client authentication failure).
	 */
	public final Meter invalidClientErrors;


	/**
	 * Insufficient scope errors.
	 */
	public final Meter insufficientScopeErrors;


	/**
	 * Server errors.
	 */
	public final Meter serverErrors;


	/**
	 * Creates a new set of token introspection endpoint meters.
	 */
	public TokenIntrospectionMeters() {

		// Each meter is registered under a fixed name in the shared registry. Creating a second
		// instance reuses the same names, with the effect that has in MonitorRegistries.
		this.activeTokens = new Meter();
		MonitorRegistries.register("tokenIntrospectionEndpoint.activeTokens", activeTokens);

		this.inactiveTokens = new Meter();
		MonitorRegistries.register("tokenIntrospectionEndpoint.inactiveTokens", inactiveTokens);

		this.invalidRequests = new Meter();
		MonitorRegistries.register("tokenIntrospectionEndpoint.invalidRequests", invalidRequests);

		this.invalidClientErrors = new Meter();
		MonitorRegistries.register("tokenIntrospectionEndpoint.invalidClientErrors", invalidClientErrors);

		this.insufficientScopeErrors = new Meter();
		MonitorRegistries.register("tokenIntrospectionEndpoint.insufficientScopeErrors", insufficientScopeErrors);

		this.serverErrors = new Meter();
		MonitorRegistries.register("tokenIntrospectionEndpoint.serverErrors", serverErrors);
	}
}
