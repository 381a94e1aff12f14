package com.nimbusds.openid.connect.provider.authz.resolvers.reqobj;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.openid.connect.sdk.OIDCError;

/**
 * Request JWT exception.
 */
public class RequestJWTException extends GeneralException {


	/**
	 * Creates a new request JWT exception.
	 *
	 * @param message  The exception message. Not {@code null}.
	 * @param isRemote {@code true} if the exception relates to
	 *                 verification of a remote request JWT.
	 */
	public RequestJWTException(final String message, final boolean isRemote) {

		// Errors about a request fetched by request_uri become invalid_request_uri; all others
		// become invalid_request_object. The message is also appended to the error description.
		super(message, isRemote ? OIDCError.INVALID_REQUEST_URI.appendDescription(": " + message)
				: OIDCError.INVALID_REQUEST_OBJECT.appendDescription(": " + message));
	}
}
