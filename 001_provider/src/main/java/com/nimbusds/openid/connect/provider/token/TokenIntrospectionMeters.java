package com.nimbusds.openid.connect.provider.token;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * OAuth 2.0 token introspection endpoint monitoring meters.
 */
public class TokenIntrospectionMeters {


	/**
	 * Number of active tokens.
	 */
	final public Meter activeTokens;


	/**
	 * Number of inactive tokens.
	 */
	final public Meter inactiveTokens;


	/**
	 * Number of invalid requests.
	 */
	final public Meter invalidRequests;


	/**
	 * Number of invalid client errors.
	 */
	final public Meter invalidClientErrors;


	/**
	 * Number of insufficient scope errors.
	 */
	final public Meter insufficientScopeErrors;


	/**
	 * Number of server errors.
	 */
	final public Meter serverErrors;


	/**
	 * Creates a new token introspection endpoint monitoring meters.
	 */
	public TokenIntrospectionMeters() {

		activeTokens    = new Meter();
		inactiveTokens  = new Meter();
		invalidRequests = new Meter();
		invalidClientErrors = new Meter();
		insufficientScopeErrors = new Meter();
		serverErrors = new Meter();

		MonitorRegistries.register("tokenIntrospectionEndpoint.activeTokens",    activeTokens);
		MonitorRegistries.register("tokenIntrospectionEndpoint.inactiveTokens",  inactiveTokens);
		MonitorRegistries.register("tokenIntrospectionEndpoint.invalidRequests", invalidRequests);
		MonitorRegistries.register("tokenIntrospectionEndpoint.invalidClientErrors", invalidClientErrors);
		MonitorRegistries.register("tokenIntrospectionEndpoint.insufficientScopeErrors", insufficientScopeErrors);
		MonitorRegistries.register("tokenIntrospectionEndpoint.serverErrors", serverErrors);
	}
}
