// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.http;

import java.net.URI;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

/** HTTP response. */
public class HTTPResponse extends HTTPMessage {

	public static final int SC_OK = 200;
	public static final int SC_CREATED = 201;
	public static final int SC_NO_CONTENT = 204;
	public static final int SC_FOUND = 302;
	public static final int SC_BAD_REQUEST = 400;
	public static final int SC_UNAUTHORIZED = 401;
	public static final int SC_FORBIDDEN = 403;
	public static final int SC_NOT_FOUND = 404;
	public static final int SC_SERVER_ERROR = 500;
	public static final int SC_SERVICE_UNAVAILABLE = 503;

	/** Content-Type header value for JSON entities. */
	public static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";

	private final int statusCode;
	private String content;

	public HTTPResponse(final int statusCode) { this.statusCode = statusCode; }

	public int getStatusCode() { return statusCode; }

	/** True for a 2xx status. */
	public boolean indicatesSuccess() { return statusCode >= 200 && statusCode < 300; }

	public void setContent(final String content) { this.content = content; }

	public String getContent() { return content; }

	public String getBody() { return content; }

	/**
	 * Parses the content without looking at the Content-Type header, unlike the SDK class, which
	 * first requires an application/json content type and throws ParseException otherwise.
	 */
	public JSONObject getBodyAsJSONObject() throws ParseException {
		if (content == null || content.isBlank()) throw new ParseException("Missing or empty HTTP response body");
		return JSONObjectUtils.parse(content);
	}

	public void setCacheControl(final String value) { setHeader("Cache-Control", value); }

	public void setPragma(final String value) { setHeader("Pragma", value); }

	public void setLocation(final URI location) { setHeader("Location", location != null ? location.toString() : null); }

	public void setWWWAuthenticate(final String value) { setHeader("WWW-Authenticate", value); }

}
