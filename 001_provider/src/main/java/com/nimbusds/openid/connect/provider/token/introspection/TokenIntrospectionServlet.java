/*
 * Handles POSTs to the token introspection endpoint. The servlet request is turned into an SDK
 * HTTPRequest, any client certificate forwarded by a TLS-terminating proxy is attached to it, and
 * the result is passed to the TokenIntrospectionHandler taken from the ProviderContext. init must
 * run before doPost, because it sets both the handler and the certificate extractor that doPost
 * uses. A revoke=true flag in the URL query string is copied into the request parameters before
 * processing. Any exception is logged and answered with status 500.
 */
package com.nimbusds.openid.connect.provider.token.introspection;

import com.nimbusds.common.servlet.ServletLogUtility;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.HttpServletWithClientX509CertificateExtractor;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateExtractor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import net.jcip.annotations.ThreadSafe;

/**
 * Token introspection servlet (to respond to requests submitted to the
 * token introspection endpoint).
 *
 * <p>Specifications:
 *
 * <ul>
 *     <li>OAuth 2.0 Token Introspection (RFC 7662).
 * </ul>
 */
@ThreadSafe
public class TokenIntrospectionServlet extends HttpServletWithClientX509CertificateExtractor {
	
	
	/**
	 * The underlying handler.
	 */
	private TokenIntrospectionHandler handler;
	
	
	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {
		
		super.init(servletConfig);
		
		final ProviderContext providerCtx = ProviderContext.from(servletConfig.getServletContext());
		handler = providerCtx.getTokenIntrospectionHandler();
		
		// The certificate header name comes from the handler's TLS configuration, so the handler
		// must be assigned before this line.
		clientCertExtractor = new ClientX509CertificateExtractor(
			handler.getTLSConfiguration().clientX509CertHeader,
			ProviderLoggers.TOKEN_INTROSPECTION
		);
	}
	
	
	@Override
	public void doPost(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {
		
		ServletLogUtility.log(ProviderLoggers.TOKEN_INTROSPECTION, servletRequest);
		
		try {
			final HTTPRequest httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest);
			
			clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);
			
			// Only the exact value "true" counts, so ?revoke=TRUE or ?revoke=1 leaves the request
			// unchanged.
			if (URLUtils.parseParameters(servletRequest.getQueryString()).getOrDefault("revoke", List.of()).contains("true")) {
				// Add revoke=true to the request parameters
				final Map<String, List<String>> formParams = new HashMap<>(httpRequest.getQueryParameters());
				// put replaces any existing revoke values with the single value "true", and the
				// other parameters are copied over unchanged.
				formParams.put("revoke", Collections.singletonList("true"));
				httpRequest.setQuery(URLUtils.serializeParameters(formParams));
			}
			
			final HTTPResponse httpResponse = handler.process(httpRequest);
			
			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);
			
		} catch (Exception e) {
			ProviderLoggers.TOKEN_INTROSPECTION.error("[OP6500] {}", e.getMessage(), e);
			// Only the status is set here, so the 500 response has no body.
			servletResponse.setStatus(500);
		}
	}
}
