/*
 * Handles POSTs to the CIBA endpoint. init takes the shared request processor from the provider
 * context and builds the client certificate extractor from its TLS settings. Each POST is
 * converted to an SDK HTTP request, given any proxy-forwarded client certificate, passed to the
 * processor, and the processor's response is written back.
 */
package com.nimbusds.openid.connect.provider.ciba.endpoint;

import com.nimbusds.common.servlet.ServletLogUtility;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.HttpServletWithClientX509CertificateExtractor;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateExtractor;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import net.jcip.annotations.ThreadSafe;

/**
 * CIBA back-channel authentication endpoint servlet, at {@code /ciba}
 * (CIBA Core 1.0, section 7).
 */
@ThreadSafe
public class CIBAServlet extends HttpServletWithClientX509CertificateExtractor {
	
	
	/**
	 * The maximum accepted request size, in characters.
	 */
	static final long MAX_REQUEST_SIZE = 100_000L;
	
	
	/**
	 * The initial CIBA request processor.
	 */
	private InitialCIBARequestProcessor processor;
	
	
	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {
		
		super.init(servletConfig);
		
		// The processor must be set before the next line, which reads its TLS configuration.
		processor = ProviderContext.from(servletConfig.getServletContext()).getInitialCIBARequestProcessor();
		
		// Uses the configured header name so certificates forwarded by a TLS-terminating proxy can
		// be read per request.
		clientCertExtractor = new ClientX509CertificateExtractor(processor.getTLSConfiguration().clientX509CertHeader, ProviderLoggers.CIBA);
	}
	
	
	@Override
	public void doPost(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {
		
		ServletLogUtility.log(ProviderLoggers.CIBA, servletRequest);
		
		try {
			// The body is capped at MAX_REQUEST_SIZE characters.
			HTTPRequest httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest, MAX_REQUEST_SIZE);
			// Attached before processing so the processor can use it for client authentication.
			clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);
			
			HTTPResponse httpResponse = processor.process(httpRequest);
			
			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);
			
		} catch (Exception e) {
			// Any failure, including building the request, yields a bare 500 with no body.
			ProviderLoggers.CIBA.error("[OP6834] {}", e.getMessage(), e);
			servletResponse.setStatus(500);
		}
	}
}
