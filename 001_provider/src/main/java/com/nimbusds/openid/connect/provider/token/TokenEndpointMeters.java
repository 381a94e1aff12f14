/*
 * Counts token endpoint outcomes with Codahale meters: one MetersByGrant set for each supported
 * grant type, plus two endpoint-wide error meters. Each instance registers all of its meters in
 * MonitorRegistries under fixed names when it is constructed. A request and its response go
 * through meter, which sends success responses to meterSuccess and error responses to meterError.
 * Both methods choose the meter set by comparing the grant type against the same fixed list;
 * meterError then chooses the meter within that set by the error code.
 */
package com.nimbusds.openid.connect.provider.token;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;

/**
 * Token endpoint meters.
 */
public class TokenEndpointMeters {


	/**
	 * Groups the meters for one grant type. The constructor registers each meter under the prefix
	 * followed by the field name, so the prefix "tokenEndpoint.code." gives
	 * "tokenEndpoint.code.successfulRequests".
	 */
	public static class MetersByGrant {

		public final Meter successfulRequests = new Meter();
		public final Meter invalidClientErrors = new Meter();
		public final Meter unauthorizedClientErrors = new Meter();
		public final Meter invalidGrantErrors = new Meter();
		public final Meter invalidScopeErrors = new Meter();

		public final Meter serverErrors = new Meter();

		public final Timer handlerTimer = new Timer();

		public MetersByGrant(final String prefix) {
			MonitorRegistries.register(prefix + "successfulRequests", successfulRequests);
			MonitorRegistries.register(prefix + "invalidClientErrors", invalidClientErrors);
			MonitorRegistries.register(prefix + "unauthorizedClientErrors", unauthorizedClientErrors);
			MonitorRegistries.register(prefix + "invalidGrantErrors", invalidGrantErrors);
			MonitorRegistries.register(prefix + "invalidScopeErrors", invalidScopeErrors);

			MonitorRegistries.register(prefix + "serverErrors", serverErrors);

			MonitorRegistries.register(prefix + "handlerTimer", handlerTimer);
		}
	}


	/**
	 * Each prefix ends with a dot so that the field names appended in MetersByGrant form dotted
	 * metric names.
	 */
	public final MetersByGrant code = new MetersByGrant("tokenEndpoint.code.");

	public final MetersByGrant refreshToken = new MetersByGrant("tokenEndpoint.refreshToken.");

	public final MetersByGrant passwordGrant = new MetersByGrant("tokenEndpoint.password.");

	public final MetersByGrant clientCredentials = new MetersByGrant("tokenEndpoint.clientCredentials.");

	public final MetersByGrant jwtBearer = new MetersByGrant("tokenEndpoint.jwtBearer.");

	public final MetersByGrant saml2Bearer = new MetersByGrant("tokenEndpoint.saml2Bearer.");

	public final MetersByGrant tokenExchange = new MetersByGrant("tokenEndpoint.tokenExchange.");

	public final MetersByGrant ciba = new MetersByGrant("tokenEndpoint.ciba.");


	// OAuth 2.0 specific errors
	public final Meter invalidRequests = new Meter(); // invalid_request

	// OAuth 2.0 specific errors
	public final Meter unsupportedGrantRequests = new Meter(); // unsupported_grant_type


	/**
	 * These two meters are not tied to a grant type, so they are registered under names with no
	 * grant segment.
	 */
	public TokenEndpointMeters() {
		MonitorRegistries.register("tokenEndpoint.invalidRequests", invalidRequests);
		MonitorRegistries.register("tokenEndpoint.unsupportedGrantRequests", unsupportedGrantRequests);
	}


	/**
	 * The response must be either an AccessTokenResponse or a TokenErrorResponse. For any other
	 * TokenResponse subtype, the cast to TokenErrorResponse throws ClassCastException.
	 */
	public void meter(final TokenRequest tokenRequest, final TokenResponse tokenResponse) {

		if (tokenResponse instanceof AccessTokenResponse) {
			meterSuccess(tokenRequest);
		} else {
			TokenErrorResponse errorResponse = (TokenErrorResponse) tokenResponse;
			meterError(tokenRequest, errorResponse.getErrorObject());
		}
	}


	/**
	 * A grant type that matches none of the eight branches marks no meter.
	 */
	public void meterSuccess(final TokenRequest tokenRequest) {

		GrantType grantType = tokenRequest.getAuthorizationGrant().getType();

		if (grantType.equals(GrantType.AUTHORIZATION_CODE)) {
			code.successfulRequests.mark();
		} else if (grantType.equals(GrantType.REFRESH_TOKEN)) {
			refreshToken.successfulRequests.mark();
		} else if (grantType.equals(GrantType.PASSWORD)) {
			passwordGrant.successfulRequests.mark();
		} else if (grantType.equals(GrantType.CLIENT_CREDENTIALS)) {
			clientCredentials.successfulRequests.mark();
		} else if (grantType.equals(GrantType.JWT_BEARER)) {
			jwtBearer.successfulRequests.mark();
		} else if (grantType.equals(GrantType.SAML2_BEARER)) {
			saml2Bearer.successfulRequests.mark();
		} else if (grantType.equals(GrantType.TOKEN_EXCHANGE)) {
			tokenExchange.successfulRequests.mark();
		} else if (grantType.equals(GrantType.CIBA)) {
			ciba.successfulRequests.mark();
		}
	}


	public void meterError(final TokenRequest tokenRequest, final ErrorObject error) {

		// With no error object there is no error code to classify, so the call counts nothing.
		if (error == null) {
			return;
		}

		GrantType grantType = tokenRequest.getAuthorizationGrant().getType();

		MetersByGrant meters;

		if (grantType.equals(GrantType.AUTHORIZATION_CODE)) {
			meters = code;
		} else if (grantType.equals(GrantType.REFRESH_TOKEN)) {
			meters = refreshToken;
		} else if (grantType.equals(GrantType.PASSWORD)) {
			meters = passwordGrant;
		} else if (grantType.equals(GrantType.CLIENT_CREDENTIALS)) {
			meters = clientCredentials;
		} else if (grantType.equals(GrantType.JWT_BEARER)) {
			meters = jwtBearer;
		} else if (grantType.equals(GrantType.SAML2_BEARER)) {
			meters = saml2Bearer;
		} else if (grantType.equals(GrantType.TOKEN_EXCHANGE)) {
			meters = tokenExchange;
		} else if (grantType.equals(GrantType.CIBA)) {
			meters = ciba;
		} else {
			// When the grant type is not one of the eight listed, only an unsupported_grant_type
			// error is counted, on the endpoint-wide meter. Any other error for such a grant
			// leaves every meter unchanged.
			if (OAuth2Error.UNSUPPORTED_GRANT_TYPE.equals(error)) {
				unsupportedGrantRequests.mark();
			}
			return;
		}

		// Errors are matched with equals against the five listed OAuth2Error constants. Any other
		// error, for example invalid_request, marks no meter in the selected set.
		if (OAuth2Error.INVALID_CLIENT.equals(error)) {
			meters.invalidClientErrors.mark();
		} else if (OAuth2Error.UNAUTHORIZED_CLIENT.equals(error)) {
			meters.unauthorizedClientErrors.mark();
		} else if (OAuth2Error.INVALID_GRANT.equals(error)) {
			meters.invalidGrantErrors.mark();
		} else if (OAuth2Error.INVALID_SCOPE.equals(error)) {
			meters.invalidScopeErrors.mark();
		} else if (OAuth2Error.SERVER_ERROR.equals(error)) {
			meters.serverErrors.mark();
		}
	}
}
