// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.util.URLUtils;

/** RP-initiated logout request (OpenID Connect RP-Initiated Logout 1.0, 2). */
public class LogoutRequest {

	private final JWT idTokenHint;
	private final String logoutHint;
	private final ClientID clientID;
	private final URI postLogoutRedirectURI;
	private final State state;
	private final List<LangTag> uiLocales;

	public LogoutRequest(final JWT idTokenHint, final String logoutHint, final ClientID clientID, final URI postLogoutRedirectURI,
			     final State state, final List<LangTag> uiLocales) {
		if (state != null && postLogoutRedirectURI == null) {
			throw new IllegalArgumentException("The state parameter requires a post-logout redirection URI");
		}
		this.idTokenHint = idTokenHint;
		this.logoutHint = logoutHint;
		this.clientID = clientID;
		this.postLogoutRedirectURI = postLogoutRedirectURI;
		this.state = state;
		this.uiLocales = uiLocales;
	}

	public JWT getIDTokenHint() {
		return idTokenHint;
	}

	public String getLogoutHint() {
		return logoutHint;
	}

	public ClientID getClientID() {
		return clientID;
	}

	public URI getPostLogoutRedirectionURI() {
		return postLogoutRedirectURI;
	}

	public State getState() {
		return state;
	}

	public List<LangTag> getUILocales() {
		return uiLocales;
	}

	private static String first(final Map<String, List<String>> params, final String name) {
		List<String> v = params.get(name);
		return v == null || v.isEmpty() || v.get(0) == null || v.get(0).isBlank() ? null : v.get(0);
	}

	/** Parses a logout request from a URL query string or form-encoded body. */
	public static LogoutRequest parse(final String query) throws ParseException {
		Map<String, List<String>> params = URLUtils.parseParameters(query);
		JWT idTokenHint = null;
		String v = first(params, "id_token_hint");
		if (v != null) {
			try {
				idTokenHint = JWTParser.parse(v);
			} catch (java.text.ParseException e) {
				throw new ParseException("Invalid id_token_hint: " + e.getMessage(), e);
			}
		}
		URI postLogoutURI = null;
		v = first(params, "post_logout_redirect_uri");
		if (v != null) {
			try {
				postLogoutURI = new URI(v);
			} catch (URISyntaxException e) {
				throw new ParseException("Invalid post_logout_redirect_uri: " + e.getMessage(), e);
			}
		}
		v = first(params, "client_id");
		ClientID clientID = v != null ? new ClientID(v) : null;
		v = first(params, "state");
		State state = v != null ? new State(v) : null;
		if (state != null && postLogoutURI == null) {
			throw new ParseException("The state parameter requires a post_logout_redirect_uri");
		}
		List<LangTag> uiLocales = null;
		v = first(params, "ui_locales");
		if (v != null) {
			try {
				uiLocales = LangTagUtils.parseLangTagList(v.trim().split("\\s+"));
			} catch (LangTagException e) {
				throw new ParseException("Invalid ui_locales: " + e.getMessage(), e);
			}
		}
		return new LogoutRequest(idTokenHint, first(params, "logout_hint"), clientID, postLogoutURI, state, uiLocales);
	}
}
