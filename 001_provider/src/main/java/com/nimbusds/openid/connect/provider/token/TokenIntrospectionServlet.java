package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.common.servlet.ServletLogUtility;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;

import java.util.Map;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;

/**
 * OpenID Connect OAuth 2.0 Token Introspection Endpoint.
 */
@ThreadSafe
public class TokenIntrospectionServlet extends HttpServlet {
	

	/**
	 * The handler.
	 */
	private TokenIntrospectionHandler handler;


	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {

		super.init(servletConfig);

		ProviderContext providerCtx = ProviderContext.from(servletConfig.getServletContext());
		handler = providerCtx.getTokenIntrospectionHandler();
	}


	/**
	 * Processes a HTTP POST introspection request.
	 *
	 * @param servletRequest  The HTTP request.
	 * @param servletResponse The HTTP response.
	 *
	 * @throws ServletException On a servlet exception.
	 */
	public void doPost(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse)
		throws ServletException {

		ServletLogUtility.log(ProviderLoggers.TOKEN_LOG, servletRequest);

		try {
			// Compose the OAuth request
			HTTPRequest httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest);

			// Carry a revoke=true URL query parameter over into the request parameters
			if (StringUtils.contains(servletRequest.getQueryString(), "revoke=true")) {

				Map<String, String> formParams = httpRequest.getQueryParameters();
				formParams.put("revoke", "true");
				httpRequest.setQuery(URLUtils.serializeParameters(formParams));
			}

			// Process the request
			HTTPResponse httpResponse = handler.process(httpRequest);

			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);

		} catch (Exception e) {

			// Internal server error
			ProviderLoggers.TOKEN_LOG.error("[OP6500] {}", e.getMessage(), e);
			servletResponse.setStatus(HTTPResponse.SC_SERVER_ERROR);
		}
	}
}
