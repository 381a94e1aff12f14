/*
 * Handles POST requests to the token revocation endpoint by turning the servlet request into an
 * SDK HTTPRequest and passing it to a revocation handler. The handler comes from the shared
 * provider context during init. The request also gets any client certificate forwarded by a TLS
 * termination proxy. The handler's HTTPResponse is then copied back onto the servlet response.
 * Failures inside the try block are logged, and the servlet answers with a bare 500.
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
 * Token revocation endpoint servlet.
 */
@ThreadSafe
public class TokenRevocationServlet extends HttpServletWithClientX509CertificateExtractor {


	/**
	 * The token revocation handler.
	 */
	private TokenRevocationHandler handler;


	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {

		super.init(servletConfig);

		final ProviderContext providerCtx = ProviderContext.from(servletConfig.getServletContext());

		handler = providerCtx.getTokenRevocationHandler();

		// The proxy header name is read from the handler's TLS configuration, so this line must
		// follow the handler assignment.
		clientCertExtractor = new ClientX509CertificateExtractor(handler.getTLSConfiguration().clientX509CertHeader, ProviderLoggers.TOKEN_REVOCATION);
	}


	@Override
	public void doPost(final HttpServletRequest servletRequest,
			   final HttpServletResponse servletResponse) {

		ServletLogUtility.log(ProviderLoggers.TOKEN_REVOCATION, servletRequest);

		try {
			final HTTPRequest httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest);

			// This must run after createHTTPRequest because it writes the extracted certificate
			// into that HTTPRequest object.
			clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);

			// Here we handle logging of the HTTP request and response,
			// and set metering
			final HTTPResponse httpResponse = handler.process(httpRequest);

			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);

		} catch (Exception e) {

			// The OP6400 code marks revocation endpoint errors, unlike OP6300 used by the token
			// servlet.
			ProviderLoggers.TOKEN_REVOCATION.error("[OP6400] {}", e.getMessage(), e);

			// Only the status is set, so the client receives a 500 with no body.
			servletResponse.setStatus(500);
		}
	}
}
