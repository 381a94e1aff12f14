// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;
import java.util.*;

import com.nimbusds.oauth2.sdk.ciba.CIBAGrant;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;

/** Base of OAuth 2.0 authorisation grants at the token endpoint. */
public abstract class AuthorizationGrant {

	private final GrantType type;

	protected AuthorizationGrant(final GrantType type) { this.type = Objects.requireNonNull(type); }

	public GrantType getType() { return type; }

	/** The grant parameters of a token request, including grant_type. */
	public abstract Map<String, List<String>> toParameters();

	protected Map<String, List<String>> baseParameters() {
		Map<String, List<String>> p = new LinkedHashMap<>();
		p.put("grant_type", Collections.singletonList(type.getValue()));
		return p;
	}

	static ParseException missing(final String param) {
		String msg = "Missing or empty " + param + " parameter";
		return new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg));
	}

	/** Returns the single non-blank value of a required parameter. */
	public static String getRequired(final Map<String, List<String>> params, final String name) throws ParseException {
		String v = MultivaluedMapUtils.getFirstValue(params, name);
		if (v == null || v.isBlank()) throw missing(name);
		return v;
	}

	static URI parseURI(final Map<String, List<String>> params, final String name) throws ParseException {
		String v = MultivaluedMapUtils.getFirstValue(params, name);
		if (v == null || v.isBlank()) return null;
		try {
			return new URI(v);
		} catch (java.net.URISyntaxException e) {
			String msg = "Invalid " + name + " parameter: " + e.getMessage();
			throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg), e);
		}
	}

	/** Parses the grant of a token request by its grant_type. */
	public static AuthorizationGrant parse(final Map<String, List<String>> params) throws ParseException {
		GrantType type = GrantType.parse(MultivaluedMapUtils.getFirstValue(params, "grant_type"));
		if (GrantType.AUTHORIZATION_CODE.equals(type)) return AuthorizationCodeGrant.parse(params);
		if (GrantType.REFRESH_TOKEN.equals(type)) return RefreshTokenGrant.parse(params);
		if (GrantType.CLIENT_CREDENTIALS.equals(type)) return ClientCredentialsGrant.parse(params);
		if (GrantType.PASSWORD.equals(type)) return ResourceOwnerPasswordCredentialsGrant.parse(params);
		if (GrantType.JWT_BEARER.equals(type)) return JWTBearerGrant.parse(params);
		if (GrantType.SAML2_BEARER.equals(type)) return SAML2BearerGrant.parse(params);
		if (GrantType.TOKEN_EXCHANGE.equals(type)) return TokenExchangeGrant.parse(params);
		if (GrantType.CIBA.equals(type)) return CIBAGrant.parse(params);
		// A device_code grant falls through to this unsupported-grant error in this stub, whereas
		// the SDK parses it as a device code grant.
		String msg = "Unsupported grant type: " + type;
		throw new ParseException(msg, OAuth2Error.UNSUPPORTED_GRANT_TYPE.appendDescription(": " + type));
	}

	@Override
	public boolean equals(final Object o) { return o instanceof AuthorizationGrant && toParameters().equals(((AuthorizationGrant) o).toParameters()); }

	@Override
	public int hashCode() { return toParameters().hashCode(); }
}
