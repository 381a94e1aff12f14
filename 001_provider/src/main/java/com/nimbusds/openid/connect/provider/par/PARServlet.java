/*
 * Serves pushed authorization requests over HTTP POST. init takes the shared PAR handler from the
 * provider context and builds the inherited client certificate extractor from that handler's TLS
 * settings. doPost converts each servlet request, attaches any client certificate forwarded by a
 * TLS-terminating proxy, passes it to the handler and writes back the handler's response. init
 * must complete before doPost, since both fields are only set there.
 */
package com.nimbusds.openid.connect.provider.par;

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
 * PAR servlet.
 */
@ThreadSafe
public class PARServlet extends HttpServletWithClientX509CertificateExtractor {
	
	
	/**
	 * The PAR handler.
	 */
	private PARHandler handler;

	
	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {

		super.init(servletConfig);

		ProviderContext providerCtx = ProviderContext.from(servletConfig.getServletContext());

		handler = providerCtx.getPARHandler();

		clientCertExtractor = new ClientX509CertificateExtractor(handler.getTLSConfiguration().clientX509CertHeader, ProviderLoggers.PAR);
	}
	
	
	@Override
	public void doPost(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {

		ServletLogUtility.log(ProviderLoggers.PAR, servletRequest);

		try {
			// Translate HTTP request
			HTTPRequest httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest);
			// Must follow createHTTPRequest, because the extracted certificate is set on that
			// HTTPRequest.
			clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);

			// Execute
			HTTPResponse httpResponse = handler.process(httpRequest);

			// Send back
			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);

		} catch (Exception e) {

			// Any failure, including one in the handler, is logged here and answered with a bare
			// status 500 and no body.
			ProviderLoggers.PAR.error("[OP6603] {}", e.getMessage(), e);
			servletResponse.setStatus(500);
		}
	}
}
