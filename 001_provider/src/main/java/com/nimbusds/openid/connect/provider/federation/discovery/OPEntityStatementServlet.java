/*
 * Serves the tenant's signed OpenID Federation entity statement in response to HTTP GET. init
 * takes the tenant resolver and provider metadata factory from the provider context and wraps the
 * factory in a DefaultOPEntityStatementFactory, so doGet depends on init having run first. doGet
 * resolves the tenant from the Issuer and Tenant-ID headers, composes the statement and writes its
 * serialized JWS with the JOSE content type. When federation is disabled it sends a 404 JSON
 * error, and an unavailable tenant gets the exception's own HTTP response. Any other exception is
 * logged and answered with a bare 500.
 */
package com.nimbusds.openid.connect.provider.federation.discovery;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;

import java.io.IOException;
import java.io.PrintWriter;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class OPEntityStatementServlet extends HttpServlet {


	private TenantResolver tenantResolver;


	private OPEntityStatementFactory opStmtFactory;


	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {

		super.init(servletConfig);

		ProviderContext providerContext = ProviderContext.from(servletConfig.getServletContext());

		tenantResolver = providerContext.getTenantResolver();

		ProviderMetadataFactory opMetadataFactory = providerContext.getProviderMetadataFactory();

		// A single factory built here is shared by all requests; the factory class is annotated as
		// thread-safe.
		opStmtFactory = new DefaultOPEntityStatementFactory(opMetadataFactory);
	}


	/**
	 * Outputs a 404 with a JSON error object, for when federation is
	 * disabled for the tenant.
	 *
	 * @param httpResponse The HTTP servlet response. Must not be
	 *                     {@code null}.
	 */
	public static void outputFederationNotEnabled(final HttpServletResponse httpResponse)
		throws IOException {

		httpResponse.setStatus(404);
		httpResponse.setContentType(ContentType.APPLICATION_JSON.toString());
		PrintWriter writer = httpResponse.getWriter();
		// Clients can tell from the federation_not_enabled error code that the statement is
		// missing because of tenant configuration, not because of a server fault.
		ErrorObject errorObject = new ErrorObject("federation_not_enabled","OpenID Connect Federation 1.0 not enabled");
		writer.println(JSON.toJSON(errorObject.toJSONObject()));
		writer.close();
	}


	@Override
	public void doGet(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse) {

		try {
			// Resolve the tenant context
			TenantContext tenantCtx;

			try {
				tenantCtx = tenantResolver.resolveTenantContext(
					httpRequest.getHeader("Issuer"),
					httpRequest.getHeader("Tenant-ID"));

			} catch (TenantUnavailableException e) {
				// The exception supplies its own HTTP response, which is copied into the servlet
				// response, so an unresolvable tenant does not fall through to the generic 500
				// below.
				JakartaServletUtils.applyHTTPResponse(e.toHTTPResponse(), httpResponse);
				return;
			}

			EntityStatement entityStatement = opStmtFactory.compose(tenantCtx);

			// The factory returns null only when federation is disabled for the tenant.
			if (entityStatement == null) {
				outputFederationNotEnabled(httpResponse);
				return;
			}

			httpResponse.setContentType(ContentType.APPLICATION_JOSE.toString());
			PrintWriter writer = httpResponse.getWriter();
			writer.print(entityStatement.getSignedStatement().serialize());
			writer.close();

		} catch (Exception e) {
			final String msg = "Couldn't output federation entity statement: " + e.getMessage();
			ProviderLoggers.DISCOVERY.error("[OP8000] {}", msg, e);
			// Only the status is set here, with no error body, for key loading, signing and
			// writing failures alike.
			httpResponse.setStatus(500);
		}
	}
}
