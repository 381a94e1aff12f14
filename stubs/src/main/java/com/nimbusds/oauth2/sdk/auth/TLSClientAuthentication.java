// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth;

import java.security.cert.X509Certificate;

import com.nimbusds.oauth2.sdk.id.ClientID;

/** Base of mutual TLS client authentication (RFC 8705 section 2). */
public abstract class TLSClientAuthentication extends ClientAuthentication {

	private final X509Certificate certificate;

	protected TLSClientAuthentication(final ClientAuthenticationMethod method, final ClientID clientID, final X509Certificate certificate) {
		super(method, clientID);
		this.certificate = certificate;
	}

	public X509Certificate getClientX509Certificate() { return certificate; }
}
