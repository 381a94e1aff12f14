/*
 * Checks that a non-self-issued client certificate presented for TLS client authentication names
 * the subject registered for that client. The registered DN is read from the client information in
 * the authentication context, parsed into an X.500 principal and compared with the certificate
 * subject; a blank registration or a mismatch throws InvalidClientException.
 */
package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.verifier.Context;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.oauth2.sdk.auth.verifier.PKIClientX509CertificateBindingVerifier;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.oauth2.sdk.util.X509CertificateUtils;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;


/**
 * X.509 certificate to client registration binding verifier. Checks for X.509
 * certificate subject DN match with the {@code tls_client_auth_subject_dn}
 * client metadata parameter.
 */
public final class ClientX509CertificateSubjectDNBindingVerifier
	implements PKIClientX509CertificateBindingVerifier<ClientAuthenticationContext> {
	

	@Override
	public void verifyCertificateBinding(final ClientID clientID,
					     		 	 		 final X509Certificate certificate,
					     		 	 		 final Context<ClientAuthenticationContext> authCtx)
		throws InvalidClientException {
		
		// These preconditions are checked only when assertions are enabled; otherwise the method
		// relies on the caller to pass a CA-issued certificate for a tls_client_auth client.
		assert ! X509CertificateUtils.isSelfIssued(certificate);
		assert ClientAuthenticationMethod.TLS_CLIENT_AUTH.equals(authCtx.get().getOIDCClientInformation().getMetadata().getTokenEndpointAuthMethod());
		
		X500Principal principal = certificate.getSubjectX500Principal();
		
		String expectedSubjectDN = authCtx.get().getOIDCClientInformation().getMetadata().getTLSClientAuthSubjectDN();
		if (StringUtils.isBlank(expectedSubjectDN)) {
			throw new InvalidClientException("No tls_client_auth_subject_dn client metadata parameter to check the certificate subject DN");
		}
		
		// A malformed registered DN makes this constructor throw IllegalArgumentException rather
		// than InvalidClientException.
		X500Principal expectedPrincipal = new X500Principal(expectedSubjectDN);
		
		// Principals are compared in canonical form, so "CN=client, O=Org" matches
		// "cn=client,o=org".
		if (! expectedPrincipal.equals(principal)) {
			throw new InvalidClientException("Client certificate subject DN doesn't match: Expected " + expectedPrincipal + ", received " + principal);
		}
	}
}
