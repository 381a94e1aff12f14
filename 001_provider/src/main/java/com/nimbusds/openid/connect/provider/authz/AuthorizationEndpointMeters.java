package com.nimbusds.openid.connect.provider.authz;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * Monitoring meters for the OpenID Connect authorisation endpoint.
 */
public class AuthorizationEndpointMeters {


	/**
	 * Counts the number of successful (non-error) authorisation
	 * requests.
	 */
	public final Meter successfulRequests;


	/**
	 * Counts the number of invalid authorisation requests (OAuth 2.0
	 * or OpenID Connect errors).
	 */
	public final Meter invalidRequests;


	/**
	 * Counts the number of failed subject authentication attempts.
	 */
	public final Meter subjectAuthFailures;


	/**
	 * Counts the number of subject consent denials.
	 */
	public final Meter consentDenials;


	/**
	 * Creates a new instance of monitoring meters for the OpenID
	 * Connect authorisation endpoint.
	 */
	public AuthorizationEndpointMeters() {

		// Each meter is registered under a fixed name as soon as it is created, so constructing
		// this class twice registers the same four names again.
		successfulRequests = new Meter();
		MonitorRegistries.register("authzEndpoint.successfulRequests", successfulRequests);

		invalidRequests = new Meter();
		MonitorRegistries.register("authzEndpoint.invalidRequests", invalidRequests);

		subjectAuthFailures = new Meter();
		// The registered name reads "failedSubjectAuthentications", not the field name; monitoring
		// queries must use the registered name.
		MonitorRegistries.register("authzEndpoint.failedSubjectAuthentications", subjectAuthFailures);

		consentDenials = new Meter();
		MonitorRegistries.register("authzEndpoint.consentDenials", consentDenials);
	}
}
