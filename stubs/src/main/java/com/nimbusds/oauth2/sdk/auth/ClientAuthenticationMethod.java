// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Client authentication method (RFC 6749, 7523, 8705, 7591; OpenID Federation request_object). */
public final class ClientAuthenticationMethod extends Identifier {

	private static final long serialVersionUID = 1L;

	public static final ClientAuthenticationMethod CLIENT_SECRET_BASIC = new ClientAuthenticationMethod("client_secret_basic");
	public static final ClientAuthenticationMethod CLIENT_SECRET_POST = new ClientAuthenticationMethod("client_secret_post");
	public static final ClientAuthenticationMethod CLIENT_SECRET_JWT = new ClientAuthenticationMethod("client_secret_jwt");
	public static final ClientAuthenticationMethod PRIVATE_KEY_JWT = new ClientAuthenticationMethod("private_key_jwt");
	public static final ClientAuthenticationMethod TLS_CLIENT_AUTH = new ClientAuthenticationMethod("tls_client_auth");
	public static final ClientAuthenticationMethod SELF_SIGNED_TLS_CLIENT_AUTH = new ClientAuthenticationMethod("self_signed_tls_client_auth");
	public static final ClientAuthenticationMethod REQUEST_OBJECT = new ClientAuthenticationMethod("request_object");
	public static final ClientAuthenticationMethod NONE = new ClientAuthenticationMethod("none");

	private static final ClientAuthenticationMethod[] KNOWN = { CLIENT_SECRET_BASIC, CLIENT_SECRET_POST, CLIENT_SECRET_JWT,
		PRIVATE_KEY_JWT, TLS_CLIENT_AUTH, SELF_SIGNED_TLS_CLIENT_AUTH, REQUEST_OBJECT, NONE };

	public ClientAuthenticationMethod(final String value) { super(value); }

	/** The default, client_secret_basic (RFC 7591 section 2). */
	public static ClientAuthenticationMethod getDefault() { return CLIENT_SECRET_BASIC; }

	public static ClientAuthenticationMethod parse(final String value) {
		for (ClientAuthenticationMethod m : KNOWN) if (m.getValue().equals(value)) return m;
		return new ClientAuthenticationMethod(value);
	}
}
