package com.nimbusds.openid.connect.provider.tls;

import com.cemiltokatli.uricomponent.URIComponent;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client X.509 certificate extractor for TLS termination proxies.
 */
@ThreadSafe
public class ClientX509CertificateExtractor {
	
	
	/**
	 * The name of the client X.509 certificate header.
	 */
	private final @Nullable String clientX509CertHeader;
	
	
	/**
	 * The context and event logger.
	 */
	private final Logger logger;
	
	
	/**
	 * Marker for certificate URL encoded with the {@code %20} string.
	 */
	static final String URL_ENCODED_PEM_BEGIN_MARKER =
		"-----BEGIN%20CERTIFICATE-----";
	
	
	/**
	 * Marker for certificate URL encoded with the {@code +} string.
	 */
	static final String URL_ENCODED_PEM_BEGIN_MARKER_ALT =
		"-----BEGIN+CERTIFICATE-----";
	
	
	/**
	 * Creates a new client X.509 certificate extractor from TLS
	 * termination proxy headers.
	 *
	 * <p>Example:
	 *
	 * <pre>
	 * X-Amzn-Mtls-Clientcert
	 * </pre>
	 *
	 * @param clientX509CertHeader The name of the client X.509
	 *                             certificate header. May be
	 *                             {@code null}.
	 * @param logger               The context and event logger.
	 *                             Must not be {@code null}.
	 */
	public ClientX509CertificateExtractor(@Nullable final String clientX509CertHeader,
					      final Logger logger) {
		this.clientX509CertHeader = clientX509CertHeader;
		this.logger = logger;
	}
	
	
	/**
	 * Extracts the optional client X.509 certificate supplied by a
	 * TLS offloading proxy and sets it in the HTTP request.
	 *
	 * @param servletRequest The servlet request. Must not be
	 *                       {@code null}.
	 * @param httpRequest    The HTTP request. Must not be
	 *                       {@code null}.
	 */
	public void extractClientCertificatePassedByTLSTerminationProxy(final HttpServletRequest servletRequest,
									final HTTPRequest httpRequest) {
		
		// With no header configured, certificates passed by a proxy are ignored entirely.
		if (clientX509CertHeader == null) {
			// No client certificate header configured
			return;
		}
		
		// A certificate already set on the request takes precedence over the proxy header.
		if (httpRequest.getClientX509Certificate() != null) {
			// Already configured
			return;
		}
		
		final String pemEncodedCert = servletRequest.getHeader(clientX509CertHeader);
		
		// Proxies may send the literal string "(null)" when the client presented no certificate,
		// so it is treated as absent.
		if (StringUtils.isBlank(pemEncodedCert) || "(null)".equals(pemEncodedCert)) {
			return;
		}
		
		final X509Certificate cert;
		
		try {
			cert = X509CertUtils.parseWithException(urlDecodeIfRequired(pemEncodedCert));
			
		} catch (CertificateException e) {
			
			// Invalid input is logged and the request goes on without a client certificate rather
			// than failing.
			logger.info("[OP6020] Invalid client X.509 certificate / PEM encoding: {}: pem_string={}",
				    e.getMessage(), pemEncodedCert);
			return;
		}
		
		logger.debug("[OP6021] Extracted client X.509 certificate supplied by TLS termination proxy: issuer={} subject={}",
			cert.getIssuerDN(), cert.getSubjectDN());
		
		httpRequest.setClientX509Certificate(cert);
	}
	
	
	/**
	 * Decodes only when the value starts with a URL-encoded BEGIN marker using %20 or +; plain PEM
	 * is returned unchanged, and null stays null.
	 */
	static String urlDecodeIfRequired(@Nullable final String pemEncodedCert) {
		
		if (pemEncodedCert == null) {
			return null;
		}
		
		if (! pemEncodedCert.startsWith(URL_ENCODED_PEM_BEGIN_MARKER) &&
		    ! pemEncodedCert.startsWith(URL_ENCODED_PEM_BEGIN_MARKER_ALT)) {
			return pemEncodedCert;
		}
		
		return URIComponent.decode(pemEncodedCert);
	}
}
