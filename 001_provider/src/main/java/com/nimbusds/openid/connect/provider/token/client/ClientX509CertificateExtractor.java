package com.nimbusds.openid.connect.provider.token.client;

import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.openid.connect.provider.ProviderLoggers;

import java.security.cert.X509Certificate;

import jakarta.servlet.http.HttpServletRequest;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Extractor of an optional client X.509 certificate transmitted via an
 * HTTP header by a TLS termination proxy.
 *
 * <p>The client X.509 certificate (if present) must be PEM encoded.
 */
@ThreadSafe
public class ClientX509CertificateExtractor {
	
	
	/**
	 * The HTTP request header for the client X.509 certificate.
	 */
	private final @Nullable String clientX509CertHeader;
	
	
	/**
	 * Creates a new client X.509 certificate extractor.
	 *
	 * @param clientX509CertHeader The HTTP request header for the client X.509
	 *                             certificate, {@code null} if none.
	 */
	public ClientX509CertificateExtractor(@Nullable final String clientX509CertHeader) {
		
		// A null header name disables extraction.
		this.clientX509CertHeader = clientX509CertHeader;
	}
	
	
	/**
	 * Attempts to extract a client X.509 certificate from the configured
	 * header of the specified HTTP servlet request, transmitted by a TLS
	 * termination proxy.
	 *
	 * @param servletRequest The HTTP servlet request. Must not be
	 *                       {@code null}.
	 * @param httpRequest    The associated HTTP request. Must not be
	 *                       {@code null}.
	 */
	public void extractClientCertificatePassedByTLSTerminationProxy(@NonNull final HttpServletRequest servletRequest,
		                                                        @NonNull final HTTPRequest httpRequest) {
		
		// With no header name configured, header-supplied certificates are never accepted.
		if (clientX509CertHeader == null) {
			// Client X.509 certificate header not configured, ignore
			return;
		}
		
		// A certificate from the TLS handshake takes precedence, so the header can never replace
		// one already set on the request.
		if (httpRequest.getClientX509Certificate() != null) {
			// Already have client X.509 certificate (over TLS/mTLS)
			return;
		}
		
		String pemEncodedCert = servletRequest.getHeader(clientX509CertHeader);
		
		// A missing or whitespace-only header means the proxy passed no certificate.
		if (StringUtils.isBlank(pemEncodedCert)) {
			// No client X.509 certificate passed by TLS termination proxy
			return;
		}
		
		// X509CertUtils.parse returns null instead of throwing when the text is not a valid
		// PEM-encoded certificate.
		X509Certificate cert = X509CertUtils.parse(pemEncodedCert);
	
		// A bad header value is only logged, the request continues without a client certificate,
		// and any certificate-based authentication then fails as if none was sent.
		if (cert == null) {
			ProviderLoggers.TOKEN_LOG.error("[OP6020] Invalid client X.509 certificate / PEM encoding");
			return;
		}
		
		ProviderLoggers.TOKEN_LOG.debug("[OP6021] Extracted client X.509 certificate supplied by TLS termination proxy: subject_dn={}", cert.getSubjectDN());
	
		httpRequest.setClientX509Certificate(cert);
	}
}
