/*
 * Serves the OpenID Federation registration endpoint over POST. The servlet request is converted
 * to an HTTPRequest capped at MAX_ENTITY_BODY_LENGTH and its tenant context is resolved. Both are
 * then passed to the explicit registry, whose HTTP response is copied back. init must run first:
 * it builds the resolver and registry from the ProviderContext in the servlet context, and doPost
 * only reads them.
 */
package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.common.servlet.ServletLogUtility;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;

import java.io.IOException;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import net.jcip.annotations.ThreadSafe;

/**
 * OpenID Federation client registration endpoint servlet.
 */
@ThreadSafe
public class FederationRegistrationServlet extends HttpServlet {


	/**
	 * The maximum HTTP entity length in characters.
	 */
	public static final long MAX_ENTITY_BODY_LENGTH = 50_000L;


	/**
	 * The request context resolver.
	 */
	private RequestContextResolver requestContextResolver;


	/**
	 * The explicit client registry.
	 */
	private FederationExplicitClientRegistry federationClientRegistry;


	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {
		
		// Lets HttpServlet keep the config, so getServletConfig and the servlet context work
		// afterwards.
		super.init(servletConfig);

		final ProviderContext providerContext = ProviderContext.from(servletConfig.getServletContext());

		requestContextResolver = new RequestContextResolver(providerContext.getTenantResolver());
		
		federationClientRegistry = new FederationExplicitClientRegistry(providerContext.getClientRegistry(), providerContext.getFederationClientIndex());
	}


	/**
	 * Logs the incoming request first, so even requests later rejected are recorded.
	 */
	private RequestContext resolveRequestContext(final HttpServletRequest servletRequest)
		throws ParseException, IOException, TenantUnavailableException {

		ServletLogUtility.log(ProviderLoggers.FED_REGISTRATION, servletRequest);

		final HTTPRequest httpRequest;

		try {
			httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest, MAX_ENTITY_BODY_LENGTH);
		} catch (IllegalArgumentException e) {
			// A Content-Type complaint from the converter becomes a ParseException and so a 400
			// invalid_request; any other IllegalArgumentException propagates and ends in doPost's
			// bare 500.
			if (e.getMessage().contains("Content-Type")) {
				throw new ParseException("Illegal content-type: " + e.getMessage());
			}
			throw e;
		}

		return requestContextResolver.resolve(httpRequest);
	}


	/**
	 * A tenant that can't be resolved gets its own error response. A request that can't be parsed
	 * gets a 400 error response. Any other exception produces a bare 500 with no body.
	 */
	@Override
	public void doPost(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {

		try {
			final RequestContext requestCtx;

			try {
				requestCtx = resolveRequestContext(servletRequest);
			} catch (TenantUnavailableException e) {
				// Tenant failures answer with the status and body the exception itself produces,
				// not an OAuth error.
				ProviderLoggers.REGISTRATION.error("[OP8030] Invalid client registration request: {}", e.getMessage());
				JakartaServletUtils.applyHTTPResponse(e.toHTTPResponse(), servletResponse);
				return;
			} catch (ParseException e) {
				ProviderLoggers.REGISTRATION.error("[OP8030] Invalid client registration request: {}", e.getMessage());
				JakartaServletUtils.applyHTTPResponse(OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage()).toHTTPResponse(), servletResponse);
				return;
			}

			// The resolved request context is passed as the tenant context as well, so issuer,
			// keys and configuration follow the request's tenant.
			final HTTPResponse httpResponse = federationClientRegistry.registerExplicit(requestCtx.getHTTPRequest(), requestCtx);
			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);
			
		} catch (Exception serverException) {
			ProviderLoggers.REGISTRATION.error("[OP8031] {}", serverException.getMessage(), serverException);
			// Only the status is set; the response gets no body or content type.
			servletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
