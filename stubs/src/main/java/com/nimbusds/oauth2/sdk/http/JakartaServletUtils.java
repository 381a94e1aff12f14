// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.*;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.nimbusds.oauth2.sdk.util.URLUtils;

/** Conversion between jakarta.servlet requests / responses and the SDK HTTP messages. */
public final class JakartaServletUtils {

	private static final java.util.regex.Pattern CONTENT_TYPE = java.util.regex.Pattern.compile(
		"^\\s*[A-Za-z0-9!#%&'*+.^_`|~-]+/[A-Za-z0-9!#%&'*+.^_`|~-]+\\s*(;.*)?$");

	private JakartaServletUtils() { }

	public static HTTPRequest createHTTPRequest(final HttpServletRequest sr) throws IOException { return createHTTPRequest(sr, -1); }

	/**
	 * Creates an HTTP request from a servlet request: method, URL, headers,
	 * query / entity body (at most maxEntityLength chars, unless negative)
	 * and client IP address; the client certificate of a direct TLS
	 * connection is also set.
	 *
	 * @throws IllegalArgumentException On an invalid method or Content-Type.
	 * @throws IOException On a read error or a too large entity body.
	 */
	public static HTTPRequest createHTTPRequest(final HttpServletRequest sr, final long maxEntityLength) throws IOException {
		HTTPRequest.Method method = HTTPRequest.Method.valueOf(sr.getMethod().toUpperCase(Locale.ROOT));
		URL url;
		try {
			// The URL keeps the query string, also of POST / PUT requests (e.g. ?dry_run=true)
			url = new URL(sr.getRequestURL() + (sr.getQueryString() != null ? "?" + sr.getQueryString() : ""));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid request URL: " + e.getMessage(), e);
		}
		HTTPRequest r = new HTTPRequest(method, url);
		r.setClientIPAddress(sr.getRemoteAddr());
		for (Enumeration<String> names = sr.getHeaderNames(); names != null && names.hasMoreElements(); ) {
			String name = names.nextElement();
			r.setHeader(name, Collections.list(sr.getHeaders(name)).toArray(new String[0]));
		}
		String ct = sr.getContentType();
		if (ct != null && !CONTENT_TYPE.matcher(ct).matches()) throw new IllegalArgumentException("Invalid Content-Type header value: " + ct);

		if (method == HTTPRequest.Method.GET || method == HTTPRequest.Method.DELETE) {
			r.setQuery(sr.getQueryString());
		} else {
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = sr.getReader();
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) != -1) {
				sb.append(buf, 0, n);
				if (maxEntityLength >= 0 && sb.length() > maxEntityLength)
					throw new IOException("Request entity body is too large, limit is " + maxEntityLength + " chars");
			}
			String entity = sb.toString();
			if (entity.isEmpty() && r.hasContentType("application/x-www-form-urlencoded")) {
				// Body already consumed by the container: rebuild it from the parameters not in the URL query
				Map<String, List<String>> urlParams = URLUtils.parseParameters(sr.getQueryString());
				Map<String, List<String>> form = new LinkedHashMap<>();
				sr.getParameterMap().forEach((k, v) -> {
					List<String> values = new ArrayList<>(Arrays.asList(v));
					urlParams.getOrDefault(k, Collections.emptyList()).forEach(values::remove);
					if (!values.isEmpty()) form.put(k, values);
				});
				entity = URLUtils.serializeParameters(form);
			}
			r.setBody(entity.isEmpty() ? null : entity);
		}
		Object certs = sr.getAttribute("jakarta.servlet.request.X509Certificate");
		if (certs instanceof X509Certificate[] && ((X509Certificate[]) certs).length > 0) r.setClientX509Certificate(((X509Certificate[]) certs)[0]);
		return r;
	}

	/** Writes the status, headers and content of an HTTP response to a servlet response. */
	public static void applyHTTPResponse(final HTTPResponse httpResponse, final HttpServletResponse sr) throws IOException {
		sr.setStatus(httpResponse.getStatusCode());
		for (Map.Entry<String, List<String>> h : httpResponse.getHeaderMap().entrySet()) {
			boolean first = true;
			for (String v : h.getValue()) {
				if (first) sr.setHeader(h.getKey(), v); else sr.addHeader(h.getKey(), v);
				first = false;
			}
		}
		if (httpResponse.getContent() != null) {
			String ct = httpResponse.getHeaderValue("Content-Type");
			if (ct == null || !ct.toLowerCase(Locale.ROOT).contains("charset")) sr.setCharacterEncoding("UTF-8");
			PrintWriter w = sr.getWriter();
			w.print(httpResponse.getContent());
			w.flush();
		}
	}
}
