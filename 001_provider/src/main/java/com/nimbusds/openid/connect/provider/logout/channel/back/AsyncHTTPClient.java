package com.nimbusds.openid.connect.provider.logout.channel.back;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.openid.connect.sdk.BackChannelLogoutRequest;
import com.nimbusds.tenants.manager.TID;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Asynchronous back-channel HTTP client.
 */
public class AsyncHTTPClient implements HTTPClient {


	/**
	 * The HTTP client.
	 */
	private final HttpClient client;


	/**
	 * The HTTP read timeout value in milliseconds.
	 */
	private final long httpReadTimeoutMs;


	/**
	 * Creates a new asynchronous back-channel HTTP client.
	 *
	 * @param httpConnectTimeoutMs The HTTP connect timeout value in
	 *                             milliseconds.
	 * @param httpReadTimeoutMs    The HTTP read timeout value in
	 *                             milliseconds.
	 */
	AsyncHTTPClient(final long httpConnectTimeoutMs, final long httpReadTimeoutMs) {

		// The connect timeout is applied to the client; the read timeout is applied to each
		// request.
		this.httpReadTimeoutMs = httpReadTimeoutMs;
		client = HttpClient.newBuilder()
			.connectTimeout(Duration.ofMillis(httpConnectTimeoutMs))
			.build();
	}


	@Override
	public void dispatch(final BackChannelLogoutRequest logoutRequest,
			     final TID tid,
			     final ClientID rp,
			     final Callback cb) {

		final HTTPRequest httpRequest = logoutRequest.toHTTPRequest();

		final String url = httpRequest.getURL().toString();

		final Map<String,String> httpHeaders = MultivaluedMapUtils.toSingleValuedMap(httpRequest.getHeaderMap());

		// The logout token form body is copied as a string, and the original HTTP method is kept.
		HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(httpRequest.getURI())
			.method(httpRequest.getMethod().name(), HttpRequest.BodyPublishers.ofString(httpRequest.getBody()));

		// Multi-valued headers were reduced to a single value each before they are copied here.
		httpHeaders.forEach(requestBuilder::header);

		if (httpReadTimeoutMs > 0) {
			requestBuilder.timeout(Duration.ofMillis(httpReadTimeoutMs));
		}

		HttpRequest httpRequestToSend = requestBuilder.build();

		// The response body is discarded because only the status code decides which callback runs.
		client.sendAsync(httpRequestToSend, HttpResponse.BodyHandlers.discarding())
			.thenAcceptAsync(response -> {

				int statusCode = response.statusCode();

				switch (statusCode) {

					case 200: // normal

						cb.on200Success(tid, rp, url);
						break;

					case 501: // logout failed, typically because no validated sessions

						cb.on501LogoutFailed(tid, rp, url);
						break;

					case 504: // logout failed in downstream OP

						cb.on504DownstreamLogoutFailed(tid, rp, url);
						break;

					default:

						cb.onOtherHTTPStatus(statusCode, tid, rp, url);
						break;
				}
			})
			.exceptionally(throwable -> {

				cb.onException(throwable, tid, rp, url);
				return null;
			});
	}


	/**
	 * The built-in HttpClient owns no resources that need explicit release here.
	 */
	@Override
	public void shutdown() {

		// Do nothing
	}
}
