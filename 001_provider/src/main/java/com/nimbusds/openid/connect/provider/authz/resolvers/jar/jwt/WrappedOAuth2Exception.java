package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import com.nimbusds.jose.KeySourceException;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.InvalidRequestObjectException;

/**
 * Wrapper for OAuth 2.0 exceptions that occur during JAR processing and
 * need to be sent as a particular response.
 */
public class WrappedOAuth2Exception extends KeySourceException {
	
	/**
	 * It subclasses KeySourceException so that an OAuth 2.0 error can pass through the key
	 * selector interfaces and be unwrapped by the caller.
	 */
	private final Exception wrappedException;

	/**
	 * Only the message is passed to the superclass; callers must use the wrapped exception to
	 * build the particular response.
	 */
	public WrappedOAuth2Exception(GeneralException ge) {
		super(ge.getMessage());
		wrappedException = ge;
	}
	
	public WrappedOAuth2Exception(InvalidRequestObjectException oe) {
		super(oe.getMessage());
		wrappedException = oe;
	}
	
	// returns the wrapped exception
	public Exception getWrappedException() {
		return wrappedException;
	}
}
