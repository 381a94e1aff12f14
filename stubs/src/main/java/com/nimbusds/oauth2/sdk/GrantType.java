// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** OAuth 2.0 grant type. */
public final class GrantType extends Identifier {

	private static final long serialVersionUID = 1L;

	public static final GrantType AUTHORIZATION_CODE = new GrantType("authorization_code", true);
	public static final GrantType IMPLICIT = new GrantType("implicit", true);
	public static final GrantType REFRESH_TOKEN = new GrantType("refresh_token", false);
	public static final GrantType PASSWORD = new GrantType("password", false);
	public static final GrantType CLIENT_CREDENTIALS = new GrantType("client_credentials", false);
	public static final GrantType JWT_BEARER = new GrantType("urn:ietf:params:oauth:grant-type:jwt-bearer", false);
	public static final GrantType SAML2_BEARER = new GrantType("urn:ietf:params:oauth:grant-type:saml2-bearer", false);
	public static final GrantType DEVICE_CODE = new GrantType("urn:ietf:params:oauth:grant-type:device_code", true);
	public static final GrantType CIBA = new GrantType("urn:openid:params:grant-type:ciba", true);
	public static final GrantType TOKEN_EXCHANGE = new GrantType("urn:ietf:params:oauth:grant-type:token-exchange", false);

	private static final GrantType[] KNOWN = { AUTHORIZATION_CODE, IMPLICIT, REFRESH_TOKEN, PASSWORD, CLIENT_CREDENTIALS,
		JWT_BEARER, SAML2_BEARER, DEVICE_CODE, CIBA, TOKEN_EXCHANGE };

	/**
	 * Only the client_id flag is modelled; the SDK's GrantType also records whether client
	 * authentication is required and which request parameters the grant takes, which this stub
	 * lacks.
	 */
	private final boolean requiresClientID;

	public GrantType(final String value) { this(value, false); }

	private GrantType(final String value, final boolean requiresClientID) {
		super(value);
		this.requiresClientID = requiresClientID;
	}

	/** True if a public client must send its client_id with this grant. */
	public boolean requiresClientID() { return requiresClientID; }

	public static GrantType parse(final String value) throws ParseException {
		if (value == null || value.isBlank()) throw new ParseException("Null or empty grant type string", OAuth2Error.INVALID_REQUEST.setDescription("Missing grant_type"));
		for (GrantType gt : KNOWN) if (gt.getValue().equals(value)) return gt;
		return new GrantType(value);
	}
}
