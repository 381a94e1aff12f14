package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.tls.X509CertificateConfirmation;

import java.security.cert.X509Certificate;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context of an HTTP request to the OpenID Provider.
 */
@Immutable
public final class RequestContext {
	
	
	/**
	 * The default (empty) provider request context.
	 */
	public static RequestContext EMPTY = new RequestContext(null, null);
	
	
	/**
	 * The request client IP address, {@code null} if not available.
	 */
	private final @Nullable String clientIPAddress;
	
	
	/**
	 * The request client TLS certificate confirmation, {@code null} if
	 * not available.
	 */
	private final @Nullable X509CertificateConfirmation clientCertCnf;
	
	
	/**
	 * Creates a new provider request context.
	 *
	 * @param clientIPAddress The request client IP address.
	 * @param clientCertCnf   The request client TLS certificate
	 *                        confirmation.
	 */
	private RequestContext(final @Nullable String clientIPAddress, final @Nullable X509CertificateConfirmation clientCertCnf) {
		
		this.clientIPAddress = clientIPAddress;
		this.clientCertCnf = clientCertCnf;
	}
	
	
	/**
	 * Gets the request client IP address.
	 *
	 * @return The client IP address, {@code null} if not available.
	 */
	public String getClientIPAddress() {
		
		return clientIPAddress;
	}
	
	
	/**
	 * Gets the request client TLS certificate confirmation.
	 *
	 * @return The confirmation, {@code null} if not available.
	 */
	public X509CertificateConfirmation getClientX509CertificateConfirmation() {
		
		return clientCertCnf;
	}
	
	
	/**
	 * Extracts the request context of the specified HTTP request.
	 *
	 * @param httpRequest The HTTP request. May not be {@code null}.
	 *
	 * @return The request context.
	 */
	public static RequestContext from(final HTTPRequest httpRequest) {
		
		X509CertificateConfirmation x5tCnf = null;
		
		// Without a client certificate the confirmation stays null, unlike a certificate whose
		// thumbprint fails.
		if (httpRequest.getClientX509Certificate() != null) {
			
			X509Certificate clientCert = httpRequest.getClientX509Certificate();
			
			// The SHA-256 thumbprint is what a certificate-bound token is later matched against.
			Base64URL x5t = X509CertUtils.computeSHA256Thumbprint(clientCert);
			
			// A failed thumbprint is only logged; the request still proceeds with a confirmation
			// holding a null thumbprint.
			if (x5t == null)
				ProviderLoggers.TOKEN_LOG.error("[OP0300] Couldn't compute client X.509 x5t#S256: {}", X509CertUtils.toPEMString(clientCert));
			
			x5tCnf = new X509CertificateConfirmation(x5t);
		}
		
		// The IP address is taken as the request reports it and may be null.
		return new RequestContext(httpRequest.getClientIPAddress(), x5tCnf);
	}
}
