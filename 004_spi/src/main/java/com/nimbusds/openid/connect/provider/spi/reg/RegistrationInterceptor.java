package com.nimbusds.openid.connect.provider.spi.reg;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service Provider Interface (SPI) for intercepting client registration
 * requests (RFC 7591 and RFC 7592) before the provider processes them.
 * An interceptor may return the request unchanged or modified, or answer
 * it by throwing a {@link WrappedHTTPResponseException}. At most one
 * enabled implementation may be loaded. The default methods return the
 * request unchanged.
 */
public interface RegistrationInterceptor extends Lifecycle {


	/**
	 * Intercepts a client registration (HTTP POST) request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 * @param ctx         The interceptor context. Must not be
	 *                    {@code null}.
	 *
	 * @return The HTTP request to process.
	 *
	 * @throws WrappedHTTPResponseException To answer the request with
	 *                                      the wrapped HTTP response.
	 */
	default HTTPRequest interceptPostRequest(final HTTPRequest httpRequest, final InterceptorContext ctx)
		throws WrappedHTTPResponseException {
		return httpRequest;
	}


	/**
	 * Intercepts a client read (HTTP GET) request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 * @param ctx         The interceptor context. Must not be
	 *                    {@code null}.
	 *
	 * @return The HTTP request to process.
	 *
	 * @throws WrappedHTTPResponseException To answer the request with
	 *                                      the wrapped HTTP response.
	 */
	default HTTPRequest interceptGetRequest(final HTTPRequest httpRequest, final InterceptorContext ctx)
		throws WrappedHTTPResponseException {
		return httpRequest;
	}


	/**
	 * Intercepts a client update (HTTP PUT) request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 * @param ctx         The interceptor context. Must not be
	 *                    {@code null}.
	 *
	 * @return The HTTP request to process.
	 *
	 * @throws WrappedHTTPResponseException To answer the request with
	 *                                      the wrapped HTTP response.
	 */
	default HTTPRequest interceptPutRequest(final HTTPRequest httpRequest, final InterceptorContext ctx)
		throws WrappedHTTPResponseException {
		return httpRequest;
	}


	/**
	 * Intercepts a client delete (HTTP DELETE) request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 * @param ctx         The interceptor context. Must not be
	 *                    {@code null}.
	 *
	 * @return The HTTP request to process.
	 *
	 * @throws WrappedHTTPResponseException To answer the request with
	 *                                      the wrapped HTTP response.
	 */
	default HTTPRequest interceptDeleteRequest(final HTTPRequest httpRequest, final InterceptorContext ctx)
		throws WrappedHTTPResponseException {
		return httpRequest;
	}
}
