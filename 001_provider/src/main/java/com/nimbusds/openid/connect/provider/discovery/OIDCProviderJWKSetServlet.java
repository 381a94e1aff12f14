/*
 * Publishes only the public parts of a tenant's JSON Web Key set. init wraps the shared tenant
 * resolver in a RequestContextResolver, which finds the tenant from the whole request. On each
 * GET, exportPublicJWKSet loads the tenant's keys through the caching loader and strips their
 * private fields with PublicJWKSetExporter. It then serialises the set to JSON. Any failure,
 * including tenant resolution, is logged and answered with status 500.
 */
package com.nimbusds.openid.connect.provider.discovery;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.io.PrintWriter;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * OpenID Provider JSON Web Key (JWK) Set retrieval servlet.
 */
public class OIDCProviderJWKSetServlet extends HttpServlet {


	/**
	 * The JSON Web Key (JWK) set content type.
	 */
	private static final String JWK_SET_CONTENT_TYPE = "application/jwk-set+json; charset=UTF-8";


	/**
	 * The request context resolver.
	 */
	private RequestContextResolver requestContextResolver;


	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {

		super.init(servletConfig);

		// The resolver is built once here and reused by every request.
		requestContextResolver = new RequestContextResolver(
			ProviderContext.from(servletConfig.getServletContext()).getTenantResolver());
	}


	private static String exportPublicJWKSet(final TenantContext tenantCtx) {

		// Keys come from the caching loader, so repeated requests for the same tenant need not
		// reload them.
		JWKSet opJWKSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		JWKSet publicJWKSet = PublicJWKSetExporter.export(opJWKSet);

		// Check no private fields included, just to be sure
		for (JWK jwk : publicJWKSet.getKeys()) {
			// This check runs only when the JVM has assertions enabled with -ea, so otherwise the
			// exporter alone decides what is public.
			assert ! jwk.isPrivate();
		}

		return publicJWKSet.toString();
	}


	@Override
	public void doGet(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse) {

		try {
			// A tenant that cannot be resolved ends in the catch below as a plain 500, with no
			// tenant-specific response.
			TenantContext tenantCtx = requestContextResolver.resolveTenantContext(httpRequest);

			httpResponse.setContentType(JWK_SET_CONTENT_TYPE);

			PrintWriter writer = httpResponse.getWriter();
			writer.println(exportPublicJWKSet(tenantCtx));
			writer.close();

		} catch (Exception e) {

			ProviderLoggers.DISCOVERY.error("[OP3000] {}", e.getMessage(), e);

			// Nothing is rethrown, so the status code is the only signal the client gets of the
			// failure.
			httpResponse.setStatus(500);
		}
	}
}
