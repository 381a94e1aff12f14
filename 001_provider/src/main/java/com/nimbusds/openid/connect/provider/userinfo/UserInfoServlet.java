/*
 * Serves the UserInfo endpoint over HTTP: init takes the shared request handler from the provider
 * context and builds a client certificate extractor from the handler's TLS configuration, so init
 * must finish before service runs. service logs each request, passes on only GET and POST,
 * converts the servlet request, attaches any client certificate forwarded by a TLS termination
 * proxy, and writes the handler's response back. Any exception marks the handler's server error
 * meter, is logged and ends with status 500.
 */
package com.nimbusds.openid.connect.provider.userinfo;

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
 * The UserInfo servlet.
 */
@ThreadSafe
public class UserInfoServlet extends HttpServletWithClientX509CertificateExtractor {
	
	
	/**
	 * The UserInfo request handler.
	 */
	private UserInfoRequestHandler handler;
	
	
	@Override
	public void init(final ServletConfig config)
		throws ServletException {
		super.init(config);
		ProviderContext context = ProviderContext.from(config.getServletContext());
		handler = context.getUserInfoRequestHandler();
		// The header name comes from the handler's TLS configuration, so the handler must be
		// assigned first.
		clientCertExtractor = new ClientX509CertificateExtractor(handler.getTLSConfiguration().clientX509CertHeader, ProviderLoggers.USERINFO);
	}
	
	
	@Override
	public void service(final HttpServletRequest servletReq, final HttpServletResponse servletResp) {
	
		// Log HTTP servlet request
		ServletLogUtility.log(ProviderLoggers.USERINFO, servletReq);
		
		// Check HTTP servlet request
		String method = servletReq.getMethod();
		
		// The check ignores case, so "get" or "post" pass; any other method gets 405 and never
		// reaches the handler or its meters.
		if (! (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST"))) {
			
			servletResp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		
		try {
			HTTPRequest httpReq = JakartaServletUtils.createHTTPRequest(servletReq);
			
			// Extract client cert header
			clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletReq, httpReq);
			
			HTTPResponse httpResp = handler.process(httpReq);
	
			JakartaServletUtils.applyHTTPResponse(httpResp, servletResp);

		} catch (Exception e) {
			
			// Catch-all responder for exceptions
			handler.getMeters().serverErrors.mark();
			ProviderLoggers.USERINFO.error("[OP7400] {}", e.getMessage(), e);
			servletResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
