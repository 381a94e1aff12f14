// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;
import java.util.Objects;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/** Pushed authorisation success response (RFC 9126 section 2.2): 201 with request_uri and expires_in. */
public class PushedAuthorizationSuccessResponse extends PushedAuthorizationResponse implements SuccessResponse {

	private final URI requestURI;
	private final long lifetime;

	public PushedAuthorizationSuccessResponse(final URI requestURI, final long lifetime) {
		this.requestURI = Objects.requireNonNull(requestURI);
		if (lifetime <= 0) throw new IllegalArgumentException("The request lifetime must be a positive integer");
		this.lifetime = lifetime;
	}

	public URI getRequestURI() { return requestURI; }

	public long getLifetime() { return lifetime; }

	@Override
	public boolean indicatesSuccess() { return true; }

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("request_uri", requestURI.toString());
		o.put("expires_in", lifetime);
		return o;
	}

	@Override
	public HTTPResponse toHTTPResponse() {
		HTTPResponse r = new HTTPResponse(HTTPResponse.SC_CREATED);
		r.setHeader("Content-Type", HTTPResponse.JSON_CONTENT_TYPE);
		r.setCacheControl("no-store");
		r.setContent(toJSONObject().toJSONString());
		return r;
	}
}
