// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;
import java.util.*;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;

/** Base of requests to an endpoint, with shared parse helpers. */
public abstract class AbstractRequest {

	private final URI endpoint;

	protected AbstractRequest(final URI endpoint) { this.endpoint = endpoint; }

	/** The endpoint URI, null if not known. */
	public URI getEndpointURI() { return endpoint; }

	static ParseException invalidRequest(final String message) {
		return new ParseException(message, OAuth2Error.INVALID_REQUEST.appendDescription(": " + message));
	}

	/** Ensures a POST with an application/x-www-form-urlencoded entity. */
	static void ensureFormPost(final HTTPRequest request) throws ParseException {
		request.ensureMethod(HTTPRequest.Method.POST);
		if (!request.hasContentType("application/x-www-form-urlencoded"))
			throw invalidRequest("The HTTP Content-Type header must be application/x-www-form-urlencoded");
	}

	/** Parses the resource parameters: absolute URIs without fragment (RFC 8707 section 2). */
	static List<URI> parseResources(final Map<String, List<String>> params) throws ParseException {
		List<String> values = params.get("resource");
		if (values == null || values.isEmpty()) return null;
		List<URI> out = new ArrayList<>();
		for (String v : values) {
			if (v == null || v.isBlank()) continue;
			URI uri;
			try {
				uri = new URI(v);
			} catch (java.net.URISyntaxException e) {
				throw new ParseException("Illegal resource parameter: " + v, OAuth2Error.INVALID_RESOURCE.setDescription("Illegal resource parameter"), e);
			}
			if (!uri.isAbsolute() || uri.getRawFragment() != null)
				throw new ParseException("Illegal resource parameter: Must be an absolute URI without a fragment: " + v,
					OAuth2Error.INVALID_RESOURCE.setDescription("Illegal resource parameter: Must be an absolute URI without a fragment"));
			out.add(uri);
		}
		return out.isEmpty() ? null : out;
	}

	/** The first value of the parameter, {@code null} if none or blank. */
	protected static String getFirst(final Map<String, List<String>> params, final String name) {
		String v = MultivaluedMapUtils.getFirstValue(params, name);
		return v != null && !v.isBlank() ? v : null;
	}
}
