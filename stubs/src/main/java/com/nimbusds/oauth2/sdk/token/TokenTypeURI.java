// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.token;

import java.net.URI;

import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;

/** Token type URI (RFC 8693 section 3; OpenID Connect Native SSO). */
public final class TokenTypeURI extends Identifier {

	private static final long serialVersionUID = 1L;

	public static final TokenTypeURI ACCESS_TOKEN = new TokenTypeURI("urn:ietf:params:oauth:token-type:access_token");
	public static final TokenTypeURI REFRESH_TOKEN = new TokenTypeURI("urn:ietf:params:oauth:token-type:refresh_token");
	public static final TokenTypeURI ID_TOKEN = new TokenTypeURI("urn:ietf:params:oauth:token-type:id_token");
	public static final TokenTypeURI SAML1 = new TokenTypeURI("urn:ietf:params:oauth:token-type:saml1");
	public static final TokenTypeURI SAML2 = new TokenTypeURI("urn:ietf:params:oauth:token-type:saml2");
	public static final TokenTypeURI JWT = new TokenTypeURI("urn:ietf:params:oauth:token-type:jwt");
	public static final TokenTypeURI DEVICE_SECRET = new TokenTypeURI("urn:x-oath:params:oauth:token-type:device-secret");

	private static final TokenTypeURI[] KNOWN = { ACCESS_TOKEN, REFRESH_TOKEN, ID_TOKEN, SAML1, SAML2, JWT, DEVICE_SECRET };

	private TokenTypeURI(final String value) { super(value); }

	public URI getURI() { return URI.create(getValue()); }

	public static TokenTypeURI parse(final String s) throws ParseException {
		if (s == null || s.isBlank()) throw new ParseException("Null or empty token type URI", OAuth2Error.INVALID_REQUEST.setDescription("Missing token type"));
		for (TokenTypeURI t : KNOWN) if (t.getValue().equals(s)) return t;
		try {
			return new TokenTypeURI(new URI(s).toString());
		} catch (java.net.URISyntaxException e) {
			throw new ParseException("Invalid token type URI: " + s, OAuth2Error.INVALID_REQUEST.setDescription("Invalid token type URI"), e);
		}
	}
}
