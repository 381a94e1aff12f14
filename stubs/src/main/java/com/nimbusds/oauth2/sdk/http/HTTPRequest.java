// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.http;

import java.io.IOException;
import java.net.*;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.*;

import net.minidev.json.JSONObject;

import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;

/**
 * HTTP request. The "query" is the URL query string for GET / DELETE and
 * the form-encoded entity body for POST / PUT.
 */
public class HTTPRequest extends HTTPMessage {

	/** HTTP request methods. */
	public enum Method { GET, POST, PUT, DELETE }

	private static final Set<String> RESTRICTED_HEADERS = Set.of("host", "content-length", "connection", "expect", "upgrade");

	private final Method method;
	private final URL url;
	private String query;
	private String body;
	private String clientIPAddress;
	private X509Certificate clientX509Certificate;
	private int connectTimeout;
	private int readTimeout;

	public HTTPRequest(final Method method, final URL url) {
		this.method = Objects.requireNonNull(method);
		this.url = Objects.requireNonNull(url);
		if (method == Method.GET || method == Method.DELETE) query = url.getQuery();
	}

	public HTTPRequest(final Method method, final URI uri) { this(method, toURL(uri)); }

	private static URL toURL(final URI uri) {
		try {
			return uri.toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid URL: " + e.getMessage(), e);
		}
	}

	public Method getMethod() { return method; }

	/** Ensures the request has the expected method. */
	public void ensureMethod(final Method expected) throws ParseException {
		if (method != expected) throw new ParseException("The HTTP request method must be " + expected,
			OAuth2Error.INVALID_REQUEST.setDescription("The HTTP request method must be " + expected));
	}

	public URL getURL() { return url; }

	/** The URL without its query string. */
	public URI getURI() {
		try {
			URI u = url.toURI();
			return new URI(u.getScheme(), u.getRawAuthority(), u.getRawPath(), null, null).normalize();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public String getQuery() { return method == Method.POST || method == Method.PUT ? body : query; }

	public void setQuery(final String query) {
		if (method == Method.POST || method == Method.PUT) body = query;
		else this.query = query;
	}

	public Map<String, List<String>> getQueryParameters() { return URLUtils.parseParameters(getQuery()); }

	public String getBody() { return body; }

	public void setBody(final String body) { this.body = body; }

	public JSONObject getBodyAsJSONObject() throws ParseException {
		if (body == null || body.isBlank()) throw new ParseException("Missing or empty HTTP request body");
		return JSONObjectUtils.parse(body);
	}

	public String getAuthorization() { return getHeaderValue("Authorization"); }

	public void setAuthorization(final String value) { setHeader("Authorization", value); }

	public String getAccept() { return getHeaderValue("Accept"); }

	/** Returns the parsed DPoP proof header (RFC 9449), null if none. */
	public SignedJWT getPoPWithException() throws ParseException {
		List<String> values = getHeaderValues("DPoP");
		if (values.isEmpty()) return null;
		if (values.size() > 1) throw new ParseException("Multiple DPoP headers", OAuth2Error.INVALID_DPOP_PROOF.setDescription("Multiple DPoP headers"));
		try {
			return SignedJWT.parse(values.get(0).trim());
		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid DPoP header: " + e.getMessage(), OAuth2Error.INVALID_DPOP_PROOF.setDescription("Invalid DPoP proof: " + e.getMessage()), e);
		}
	}

	public String getClientIPAddress() { return clientIPAddress; }

	public void setClientIPAddress(final String ip) { clientIPAddress = ip; }

	public X509Certificate getClientX509Certificate() { return clientX509Certificate; }

	public void setClientX509Certificate(final X509Certificate cert) { clientX509Certificate = cert; }

	/** Connect timeout in milliseconds, zero for none. */
	public void setConnectTimeout(final int ms) { connectTimeout = Math.max(0, ms); }

	/** Read timeout in milliseconds, zero for none. */
	public void setReadTimeout(final int ms) { readTimeout = Math.max(0, ms); }

	/** Sends the request and returns the response. */
	public HTTPResponse send() throws IOException {
		// Redirects are never followed in this stub, while the SDK's HTTPRequest follows them by
		// default and lets callers switch this with setFollowRedirects, which this stub does not
		// offer.
		HttpClient.Builder cb = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER);
		if (connectTimeout > 0) cb.connectTimeout(Duration.ofMillis(connectTimeout));
		URI target;
		try {
			URI u = url.toURI();
			target = (method == Method.GET || method == Method.DELETE) && query != null && !query.isEmpty()
				? new URI(u.getScheme() + "://" + u.getRawAuthority() + (u.getRawPath() != null ? u.getRawPath() : "") + "?" + query)
				: u;
		} catch (URISyntaxException e) {
			throw new IOException("Invalid request URL: " + e.getMessage(), e);
		}
		HttpRequest.Builder rb = HttpRequest.newBuilder(target);
		if (readTimeout > 0) rb.timeout(Duration.ofMillis(readTimeout));
		for (Map.Entry<String, List<String>> h : getHeaderMap().entrySet()) {
			if (RESTRICTED_HEADERS.contains(h.getKey().toLowerCase(Locale.ROOT))) continue;
			for (String v : h.getValue()) rb.header(h.getKey(), v);
		}
		HttpRequest.BodyPublisher pub = body != null ? HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8) : HttpRequest.BodyPublishers.noBody();
		rb.method(method.name(), pub);
		HttpResponse<String> resp;
		try {
			resp = cb.build().send(rb.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted HTTP request", e);
		}
		HTTPResponse out = new HTTPResponse(resp.statusCode());
		resp.headers().map().forEach((k, v) -> { if (k != null && !k.startsWith(":")) out.setHeader(k, v.toArray(new String[0])); });
		String content = resp.body();
		out.setContent(content != null && !content.isEmpty() ? content : null);
		return out;
	}
}
