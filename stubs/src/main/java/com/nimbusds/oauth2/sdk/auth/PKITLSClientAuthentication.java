// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth;

import java.security.cert.X509Certificate;

import com.nimbusds.oauth2.sdk.id.ClientID;

/** tls_client_auth: client certificate from a PKI (RFC 8705 section 2.1). */
public final class PKITLSClientAuthentication extends TLSClientAuthentication {

	public PKITLSClientAuthentication(final ClientID clientID, final X509Certificate certificate) {
		super(ClientAuthenticationMethod.TLS_CLIENT_AUTH, clientID, certificate);
	}
}
