// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.http;

import java.util.*;

import com.nimbusds.common.contenttype.ContentType;

/** Common headers handling of HTTP requests and responses; header names are case-insensitive. */
public abstract class HTTPMessage {

	private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/** Sets (or with no values removes) a header. */
	public void setHeader(final String name, final String... values) {
		if (values == null || values.length == 0 || (values.length == 1 && values[0] == null)) {
			headers.remove(name);
			return;
		}
		List<String> list = new ArrayList<>();
		for (String v : values) if (v != null) list.add(v);
		headers.put(name, list);
	}

	/** Returns the first value of a header, null if not set. */
	public String getHeaderValue(final String name) {
		List<String> values = headers.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public List<String> getHeaderValues(final String name) {
		List<String> values = headers.get(name);
		return values == null ? Collections.emptyList() : Collections.unmodifiableList(values);
	}

	public Map<String, List<String>> getHeaderMap() { return headers; }

	public void setEntityContentType(final ContentType ct) { setHeader("Content-Type", ct != null ? ct.toString() : null); }

	/** Returns the Content-Type header value, null if none. */
	public String getContentTypeHeader() { return getHeaderValue("Content-Type"); }

	/** Checks the base media type of the Content-Type header (case-insensitive, parameters ignored). */
	public boolean hasContentType(final String baseType) {
		String ct = getContentTypeHeader();
		if (ct == null) return false;
		int i = ct.indexOf(';');
		return (i >= 0 ? ct.substring(0, i) : ct).trim().equalsIgnoreCase(baseType);
	}
}
