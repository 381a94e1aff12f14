package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/**
 * Custom errors of the provider web APIs.
 */
public final class CustomErrors {
	
	
	/**
	 * Invalid or unknown client ID.
	 */
	public static final ErrorObject INVALID_CLIENT_ID = new ErrorObject(
		"invalid_client_id", "Invalid client ID", HTTPResponse.SC_BAD_REQUEST);
	
	
	/**
	 * Invalid, unknown or expired subject session ID.
	 */
	public static final ErrorObject INVALID_SUBJECT_SESSION_ID = new ErrorObject(
		"invalid_subject_session_id", "Invalid subject session ID", HTTPResponse.SC_BAD_REQUEST);
	
	
	/**
	 * The request conflicts with the registered client metadata.
	 */
	public static final ErrorObject CLIENT_METADATA_CONFLICT = new ErrorObject(
		"client_metadata_conflict", "Client metadata conflict", HTTPResponse.SC_BAD_REQUEST);
	
	
	private CustomErrors() {}
}
