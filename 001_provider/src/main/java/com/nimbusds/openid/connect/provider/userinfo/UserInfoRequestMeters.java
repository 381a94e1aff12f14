package com.nimbusds.openid.connect.provider.userinfo;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.openid.connect.sdk.UserInfoResponse;

/**
 * {@link UserInfoRequestHandler UserInfo request} meters.
 */
public class UserInfoRequestMeters {

	
	/**
	 * Successful UserInfo responses meter.
	 */
	public final Meter successfulRequests = new Meter();
	
	
	/**
	 * UserInfo error responses meter for invalid requests.
	 */
	public final Meter invalidRequestErrors = new Meter();
	
	
	/**
	 * UserInfo error responses meter for expired or otherwise invalid 
	 * access tokens.
	 */
	public final Meter invalidTokenErrors = new Meter();

	
	/**
	 * UserInfo error responses meter for insufficient access token scope.
	 */
	public final Meter insufficientScopeErrors = new Meter();
	
	
	/**
	 * UserInfo error responses meter for server errors.
	 */
	public final Meter serverErrors = new Meter();
	
	
	/**
	 * Creates a new set of UserInfo endpoint meters and registers them.
	 */
	public UserInfoRequestMeters() {

		// Each meter is registered under a fixed name, so creating a second instance registers the
		// same names again.
		MonitorRegistries.register("userInfoEndpoint.successfulRequests", successfulRequests);
		
		MonitorRegistries.register("userInfoEndpoint.invalidRequestErrors", invalidRequestErrors);
		
		MonitorRegistries.register("userInfoEndpoint.invalidTokenErrors", invalidTokenErrors);
		
		MonitorRegistries.register("userInfoEndpoint.insufficientScopeErrors", insufficientScopeErrors);
		
		MonitorRegistries.register("userInfoEndpoint.serverErrors", serverErrors);
	}
	
	
	/**
	 * Meters the specified UserInfo response.
	 *
	 * @param response The UserInfo response to meter.
	 */
	public void meter(final UserInfoResponse response) {

		// A success response counts only toward successfulRequests. No error code is read on that
		// path.
		if (response.indicatesSuccess()) {

			successfulRequests.mark();

		} else {

			// This is only reached when the response does not indicate success, so converting it
			// to an error response is expected to work here.
			ErrorObject errorObject = response.toErrorResponse().getErrorObject();

			// Error codes are compared as strings against the bearer token error codes, so any
			// other error object with the same code lands in the same meter.
			if (BearerTokenError.INVALID_REQUEST.getCode().equals(errorObject.getCode())) {
				invalidRequestErrors.mark();
			} else if (BearerTokenError.INVALID_TOKEN.getCode().equals(errorObject.getCode())) {
				invalidTokenErrors.mark();
			} else if (BearerTokenError.INSUFFICIENT_SCOPE.getCode().equals(errorObject.getCode())) {
				// Any code not matched above falls through to invalidRequestErrors. serverErrors
				// is never marked from this method.
				insufficientScopeErrors.mark();
			} else {
				// assume invalid request error
				invalidRequestErrors.mark();
			}
		}
	}
}
