// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;
import java.util.*;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;

/**
 * OAuth 2.0 error (RFC 6749 section 5.2). Immutable: the setters return
 * modified copies. Equality is by error code.
 */
public class ErrorObject {

	private final String code;
	private final String description;
	private final int httpStatusCode;
	private final URI uri;
	private final Map<String, String> customParams;

	public ErrorObject(final String code) { this(code, null, 0, null); }

	public ErrorObject(final String code, final String description) { this(code, description, 0, null); }

	public ErrorObject(final String code, final String description, final int httpStatusCode) { this(code, description, httpStatusCode, null); }

	public ErrorObject(final String code, final String description, final int httpStatusCode, final URI uri) {
		this(code, description, httpStatusCode, uri, null);
	}

	public ErrorObject(final String code, final String description, final int httpStatusCode, final URI uri,
			   final Map<String, String> customParams) {
		this.code = code;
		this.description = description;
		this.httpStatusCode = httpStatusCode;
		this.uri = uri;
		this.customParams = customParams != null ? Collections.unmodifiableMap(new LinkedHashMap<>(customParams)) : Collections.emptyMap();
	}

	/** Checks that an error description or code has only the characters RFC 6749 permits. */
	public static boolean isLegal(final String s) {
		if (s == null) return true;
		for (char c : s.toCharArray()) {
			if (c < 0x20 || c > 0x7E || c == 0x22 || c == 0x5C) return false;
		}
		return true;
	}

	public String getCode() { return code; }

	public String getDescription() { return description; }

	public int getHTTPStatusCode() { return httpStatusCode; }

	public URI getURI() { return uri; }

	public ErrorObject setDescription(final String description) {
		return new ErrorObject(code, description, httpStatusCode, uri, customParams);
	}

	public ErrorObject appendDescription(final String text) {
		return setDescription(description != null ? description + text : text);
	}

	public ErrorObject setHTTPStatusCode(final int httpStatusCode) {
		return new ErrorObject(code, description, httpStatusCode, uri, customParams);
	}

	public ErrorObject setURI(final URI uri) {
		return new ErrorObject(code, description, httpStatusCode, uri, customParams);
	}

	public ErrorObject setCustomParams(final Map<String, String> customParams) {
		return new ErrorObject(code, description, httpStatusCode, uri, customParams);
	}

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		if (code != null) o.put("error", code);
		if (description != null) o.put("error_description", description);
		if (uri != null) o.put("error_uri", uri.toString());
		customParams.forEach(o::put);
		return o;
	}

	public Map<String, List<String>> toParameters() {
		Map<String, List<String>> params = new HashMap<>();
		if (code != null) params.put("error", Collections.singletonList(code));
		if (description != null) params.put("error_description", Collections.singletonList(description));
		if (uri != null) params.put("error_uri", Collections.singletonList(uri.toString()));
		customParams.forEach((k, v) -> params.put(k, Collections.singletonList(v)));
		return params;
	}

	/** Returns an HTTP response with the JSON error object and this error's status code (400 if none). */
	public HTTPResponse toHTTPResponse() {
		HTTPResponse r = new HTTPResponse(httpStatusCode > 0 ? httpStatusCode : HTTPResponse.SC_BAD_REQUEST);
		r.setHeader("Content-Type", HTTPResponse.JSON_CONTENT_TYPE);
		r.setCacheControl("no-store");
		r.setPragma("no-cache");
		r.setContent(toJSONObject().toJSONString());
		return r;
	}

	/**
	 * A JSON object without an error member throws a ParseException in this stub, whereas the
	 * SDK's parse returns an ErrorObject with a null code; parse(HTTPResponse) below turns this
	 * case into a status-only error, so the result there is the same.
	 */
	public static ErrorObject parse(final JSONObject jsonObject) throws ParseException {
		String code = JSONObjectUtils.getString(jsonObject, "error", null);
		if (code == null) throw new ParseException("Missing error code");
		Map<String, String> custom = new LinkedHashMap<>();
		for (Map.Entry<String, Object> en : jsonObject.entrySet()) {
			if (Set.of("error", "error_description", "error_uri").contains(en.getKey())) continue;
			if (en.getValue() instanceof String) custom.put(en.getKey(), (String) en.getValue());
		}
		URI uri = null;
		String s = JSONObjectUtils.getString(jsonObject, "error_uri", null);
		if (s != null) {
			try { uri = new URI(s); } catch (java.net.URISyntaxException e) { throw new ParseException("Invalid error_uri: " + e.getMessage(), e); }
		}
		return new ErrorObject(code, JSONObjectUtils.getString(jsonObject, "error_description", null), 0, uri, custom);
	}

	public static ErrorObject parse(final Map<String, List<String>> params) {
		String s = MultivaluedMapUtils.getFirstValue(params, "error_uri");
		URI uri = null;
		try { uri = s != null ? new URI(s) : null; } catch (java.net.URISyntaxException e) { /* ignore */ }
		return new ErrorObject(MultivaluedMapUtils.getFirstValue(params, "error"), MultivaluedMapUtils.getFirstValue(params, "error_description"), 0, uri);
	}

	/** Parses the error from an HTTP response; a body without a JSON error yields an error with the status only. */
	public static ErrorObject parse(final HTTPResponse httpResponse) {
		try {
			return parse(httpResponse.getBodyAsJSONObject()).setHTTPStatusCode(httpResponse.getStatusCode());
		} catch (ParseException e) {
			return new ErrorObject(null, null, httpResponse.getStatusCode());
		}
	}

	@Override
	public String toString() { return code != null ? code : "null"; }

	@Override
	public boolean equals(final Object o) { return o instanceof ErrorObject && Objects.equals(code, ((ErrorObject) o).code); }

	@Override
	public int hashCode() { return Objects.hashCode(code); }
}
