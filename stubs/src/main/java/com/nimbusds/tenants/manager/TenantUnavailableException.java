// Stand-in for the maker's tenant manager class of this name (single-tenant operation; only the members this project calls).
package com.nimbusds.tenants.manager;


import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;


/**
 * The requested tenant is unknown or disabled.
 */
public class TenantUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;


	public TenantUnavailableException(final String message) {
		super(message);
	}


	/**
	 * Returns the matching OAuth 2.0 error: {@code invalid_request}, HTTP
	 * 400.
	 */
	public ErrorObject toErrorObject() {
		return new ErrorObject("invalid_request", "Invalid request: " + getMessage(), HTTPResponse.SC_BAD_REQUEST);
	}


	public HTTPResponse toHTTPResponse() {
		return toErrorObject().toHTTPResponse();
	}
}
