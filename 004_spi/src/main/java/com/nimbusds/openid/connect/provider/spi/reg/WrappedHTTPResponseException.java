package com.nimbusds.openid.connect.provider.spi.reg;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/**
 * Exception carrying an HTTP response that is to be returned to the
 * client as it is.
 */
public class WrappedHTTPResponseException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * The HTTP response.
	 */
	private final transient HTTPResponse httpResponse;


	/**
	 * Creates a new wrapped HTTP response exception.
	 *
	 * @param message      The message, for logging. May be {@code null}.
	 * @param httpResponse The HTTP response to return. Must not be
	 *                     {@code null}.
	 */
	public WrappedHTTPResponseException(final String message, final HTTPResponse httpResponse) {
		super(message);
		if (httpResponse == null) {
			throw new IllegalArgumentException("The HTTP response must not be null");
		}
		this.httpResponse = httpResponse;
	}


	/**
	 * Returns the HTTP response.
	 *
	 * @return The HTTP response.
	 */
	public HTTPResponse getHTTPResponse() {
		return httpResponse;
	}
}
