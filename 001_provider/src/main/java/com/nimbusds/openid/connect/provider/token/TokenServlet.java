/*
 * Serves POST requests to the token endpoint. Each request is converted into an SDK HTTPRequest
 * and processed by the token request handler taken from the provider context at init. The
 * handler's response is written back to the servlet response. Before processing, the TLS
 * configuration decides the client certificate: it is either cleared or filled from a header set
 * by a TLS termination proxy. Any exception in that path is logged under OP6300 and results in a
 * 500 status.
 */
package com.nimbusds.openid.connect.provider.token;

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
 * Token endpoint servlet.
 */
@ThreadSafe
public class TokenServlet extends HttpServletWithClientX509CertificateExtractor {


	/**
	 * Maximum size of a token request HTTP entity body.
	 */
	public static final long MAX_ENTITY_BODY_LENGTH = 4000;



	/**
	 * The token request handler.
	 */
	private TokenRequestHandler handler;


	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {

		super.init(servletConfig);

		final ProviderContext providerCtx = ProviderContext.from(servletConfig.getServletContext());

		handler = providerCtx.getTokenRequestHandler();

		// The extractor depends on the handler's TLS configuration, so it is created only after
		// the handler is set.
		clientCertExtractor = new ClientX509CertificateExtractor(handler.getTLSConfiguration().clientX509CertHeader, ProviderLoggers.TOKEN);
	}


	@Override
	public void doPost(final HttpServletRequest servletRequest,
			   final HttpServletResponse servletResponse) {

		ServletLogUtility.log(ProviderLoggers.TOKEN, servletRequest);

		try {
			final HTTPRequest httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest);

			// When blocking is on, any certificate already on the request is cleared and the proxy
			// header is never read. The handler therefore sees no client certificate.
			if (handler.getTLSConfiguration().blockClientX509Certs) {
				httpRequest.setClientX509Certificate(null);
			} else {
				// Otherwise a certificate passed through the configured proxy header is attached
				// to the HTTPRequest.
				clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);
			}

			// Here we handle logging of the HTTP request and response,
			// and set metering
			final HTTPResponse httpResponse = handler.process(httpRequest);

			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);

		} catch (Exception e) {

			ProviderLoggers.TOKEN.error("[OP6300] {}", e.getMessage(), e);

			// Only the status is set here, with no error body.
			servletResponse.setStatus(500);
		}
	}
}
