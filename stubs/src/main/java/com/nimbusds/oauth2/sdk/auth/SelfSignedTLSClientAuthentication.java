// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth;

import java.security.cert.X509Certificate;

import com.nimbusds.oauth2.sdk.id.ClientID;

/** self_signed_tls_client_auth: self-signed client certificate matched against registered keys (RFC 8705 section 2.2). */
public final class SelfSignedTLSClientAuthentication extends TLSClientAuthentication {

	public SelfSignedTLSClientAuthentication(final ClientID clientID, final X509Certificate certificate) {
		super(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH, clientID, certificate);
	}
}
