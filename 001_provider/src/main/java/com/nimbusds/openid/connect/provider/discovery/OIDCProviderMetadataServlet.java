/*
 * Serves the combined OAuth 2.0 authorisation server and OpenID Provider metadata as JSON for one
 * tenant per GET request. init reads the tenant resolver and metadata factory from the provider
 * context once, and all requests share them afterwards. doGet resolves the tenant from the Issuer
 * and Tenant-ID headers. It writes that tenant's composed metadata with a compact JSON formatter.
 * Failures are answered in two ways: a tenant error returns the response carried by the exception,
 * and any other error is logged and turned into status 500.
 */
package com.nimbusds.openid.connect.provider.discovery;

import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.thetransactioncompany.json.pretty.PrettyJson;

import java.io.PrintWriter;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * OAuth 2.0 authorisation server (AS) / OpenID Provider metadata servlet
 * (RFC 8414, OpenID Connect Discovery 1.0).
 *
 * <p>The tenant is resolved from the Issuer and Tenant-ID HTTP headers.
 */
public class OIDCProviderMetadataServlet extends HttpServlet {
	
	
	/**
	 * The OAuth 2.0 / OpenID Provider metadata content type.
	 */
	private static final String OP_METADATA_CONTENT_TYPE = "application/json;charset=UTF-8";


	/**
	 * The tenant resolver.
	 */
	private TenantResolver tenantResolver;


	/**
	 * The OpenID Provider metadata factory.
	 */
	private ProviderMetadataFactory opMetadataFactory;


	/**
	 * A formatter for pretty-printing JSON objects.
	 */
	private static final PrettyJson PRETTY_JSON_FORMATTER = new PrettyJson(PrettyJson.Style.COMPACT);


	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {

		// The superclass must store the config first, since GenericServlet relies on it.
		super.init(servletConfig);

		ProviderContext providerContext = ProviderContext.from(servletConfig.getServletContext());

		// These fields stay fixed after init, so changes to the provider context made later are
		// not seen here.
		tenantResolver = providerContext.getTenantResolver();
		opMetadataFactory = providerContext.getProviderMetadataFactory();
	}


	/**
	 * Unlike AuthorizationServerMetadataServlet, this method declares no ServletException, because
	 * every error ends inside it.
	 */
	@Override
	public void doGet(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse) {

		try {
			TenantContext tenantCtx;
			try {
				// Absent headers are passed to the resolver as null values.
				tenantCtx = tenantResolver.resolveTenantContext(
					httpRequest.getHeader("Issuer"),
					httpRequest.getHeader("Tenant-ID"));

			} catch (TenantUnavailableException e) {

				// The tenant exception's status and body replace the metadata, and the early
				// return skips the writer.
				JakartaServletUtils.applyHTTPResponse(e.toHTTPResponse(), httpResponse);
				return;
			}

			// The charset takes effect only because it is set before getWriter is called.
			httpResponse.setContentType(OP_METADATA_CONTENT_TYPE);
			PrintWriter writer = httpResponse.getWriter();
			writer.println(PRETTY_JSON_FORMATTER.format(opMetadataFactory.composeWithOptionalOverlay(tenantCtx)));
			// Closing the writer finishes the response body.
			writer.close();

		} catch (Exception e) {

			// Catches output and composition errors, and also failures in applying the tenant
			// error response.
			String msg = "Couldn't output OAuth 2.0 Authorization Server / OpenID Provider metadata: " +
				e.getMessage();

			ProviderLoggers.DISCOVERY.error("[OP3100] {}", msg, e);

			// If output had already been committed before the failure, this status can no longer
			// reach the client.
			httpResponse.setStatus(500);
		}
	}
}
