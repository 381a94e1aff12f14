// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;
import java.util.*;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;

/**
 * Base of authorisation responses, returned by redirection with the
 * parameters in the query or fragment, by form post, or as a JWT
 * "response" parameter (JARM).
 */
public abstract class AuthorizationResponse implements Response {

	private final URI redirectURI;
	private final State state;
	private final Issuer issuer;
	private final JWT jwtResponse;
	private final ResponseMode rm;

	protected AuthorizationResponse(final URI redirectURI, final State state, final Issuer issuer, final ResponseMode rm) {
		this.redirectURI = Objects.requireNonNull(redirectURI, "The redirection URI must not be null");
		this.state = state;
		this.issuer = issuer;
		this.jwtResponse = null;
		this.rm = rm;
	}

	protected AuthorizationResponse(final URI redirectURI, final JWT jwtResponse, final ResponseMode rm) {
		this.redirectURI = Objects.requireNonNull(redirectURI, "The redirection URI must not be null");
		this.jwtResponse = Objects.requireNonNull(jwtResponse, "The JWT response must not be null");
		this.state = null;
		this.issuer = null;
		this.rm = rm;
	}

	public URI getRedirectionURI() { return redirectURI; }

	public State getState() { return state; }

	public Issuer getIssuer() { return issuer; }

	/** The JARM response JWT, null if none. */
	public JWT getJWTResponse() { return jwtResponse; }

	/** The explicit response mode, null if none. */
	public ResponseMode getResponseMode() { return rm; }

	/** The response mode to use. */
	public abstract ResponseMode impliedResponseMode();

	/** The response parameters (without JARM wrapping). */
	protected abstract Map<String, List<String>> toParametersUnwrapped();

	/** The response parameters, a single "response" JWT for JARM. */
	public Map<String, List<String>> toParameters() {
		if (jwtResponse != null) {
			Map<String, List<String>> p = new LinkedHashMap<>();
			p.put("response", new ArrayList<>(Collections.singletonList(jwtResponse.serialize())));
			return p;
		}
		return toParametersUnwrapped();
	}

	public AuthorizationSuccessResponse toSuccessResponse() { return (AuthorizationSuccessResponse) this; }

	public AuthorizationErrorResponse toErrorResponse() { return (AuthorizationErrorResponse) this; }

	/** The redirect URI with the parameters in the fragment (fragment modes) or query (other modes). */
	public URI toURI() {
		ResponseMode mode = impliedResponseMode();
		Map<String, List<String>> params = toParameters();
		if (ResponseMode.FRAGMENT.equals(mode) || ResponseMode.FRAGMENT_JWT.equals(mode)) {
			String base = redirectURI.toString();
			int hash = base.indexOf('#');
			if (hash >= 0) base = base.substring(0, hash);
			return URI.create(base + "#" + URLUtils.serializeParameters(params));
		}
		return URLUtils.appendParameters(redirectURI, params);
	}

	private static String escape(final String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#x27;");
	}

	/** An auto-submitting HTML form posting the parameters to the redirect URI (form_post modes). */
	public String toHTMLAutoSubmitForm() {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Submit</title></head>\n<body onload=\"document.forms[0].submit()\">\n");
		sb.append("<form method=\"post\" action=\"").append(escape(redirectURI.toString())).append("\">\n");
		for (Map.Entry<String, List<String>> en : toParameters().entrySet())
			for (String v : en.getValue())
				sb.append("<input type=\"hidden\" name=\"").append(escape(en.getKey())).append("\" value=\"").append(escape(v)).append("\"/>\n");
		sb.append("<noscript><input type=\"submit\" value=\"Continue\"/></noscript>\n</form>\n</body></html>");
		return sb.toString();
	}

	/** A 302 redirect, or for form_post modes a 200 HTML page with an auto-submitting form. */
	@Override
	public HTTPResponse toHTTPResponse() {
		ResponseMode mode = impliedResponseMode();
		if (ResponseMode.FORM_POST.equals(mode) || ResponseMode.FORM_POST_JWT.equals(mode)) {
			HTTPResponse r = new HTTPResponse(HTTPResponse.SC_OK);
			r.setHeader("Content-Type", "text/html; charset=UTF-8");
			r.setCacheControl("no-store");
			r.setPragma("no-cache");
			r.setContent(toHTMLAutoSubmitForm());
			return r;
		}
		HTTPResponse r = new HTTPResponse(HTTPResponse.SC_FOUND);
		r.setLocation(toURI());
		return r;
	}

	static String first(final Map<String, List<String>> params, final String name) {
		String v = MultivaluedMapUtils.getFirstValue(params, name);
		return v != null && !v.isEmpty() ? v : null;
	}

	/** Parses a response from its redirect URI and parameters: JARM, error or success. */
	public static AuthorizationResponse parse(final URI redirectURI, final Map<String, List<String>> params) throws ParseException {
		String jwt = first(params, "response");
		if (jwt != null) {
			JWT response;
			try {
				response = JWTParser.parse(jwt);
			} catch (java.text.ParseException e) {
				throw new ParseException("Invalid JWT response: " + e.getMessage(), e);
			}
			return new AuthorizationSuccessResponse(redirectURI, response, null);
		}
		if (first(params, "error") != null) return AuthorizationErrorResponse.parse(redirectURI, params);
		return AuthorizationSuccessResponse.parse(redirectURI, params);
	}

	/** Parses a response from a redirect URI with the parameters in its fragment or query. */
	public static AuthorizationResponse parse(final URI uri) throws ParseException {
		String params = uri.getRawFragment() != null ? uri.getRawFragment() : uri.getRawQuery();
		if (params == null) throw new ParseException("Missing authorization response parameters");
		String s = uri.toString();
		int cut = s.indexOf(uri.getRawFragment() != null ? '#' : '?');
		return parse(URI.create(s.substring(0, cut)), URLUtils.parseParameters(params));
	}
}
