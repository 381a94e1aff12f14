// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth.verifier;

import java.security.cert.X509Certificate;

import com.nimbusds.oauth2.sdk.id.ClientID;

/** Verifies a PKI client certificate is bound to the client (tls_client_auth, RFC 8705 section 2.1.2). */
public interface PKIClientX509CertificateBindingVerifier<T> {

	void verifyCertificateBinding(ClientID clientID, X509Certificate certificate, Context<T> context) throws InvalidClientException;
}
