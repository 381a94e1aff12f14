package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.messages.in.DirectAuthorizationRequest;
import com.nimbusds.openid.connect.provider.common.WebAPIErrorResponse;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.HashSet;
import java.util.Set;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JAX-RS direct authorisation endpoint resource.
 */
@ThreadSafe
@Path("/")
public class DirectAuthorizationEndpoint extends Application {
	
	
	/**
	 * The direct authorisation handler.
	 */
	private final DirectAuthorizationHandler handler;
	
	
	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;
	
	
	/**
	 * Creates a new direct authorisation endpoint instance.
	 *
	 * @param servletContext The servlet context. Not {@code null}.
	 */
	public DirectAuthorizationEndpoint(@Context final ServletContext servletContext) {
	
		// Tenant resolution and the handler come from the shared provider context, so this
		// resource holds no per-tenant state of its own.
		tenantResolver = ProviderContext.from(servletContext).getTenantResolver();
		
		handler = ProviderContext.from(servletContext).getDirectAuthorizationHandler();
		
		ProviderLoggers.MAIN.info("[OP2300] Created new JAX-RS direct authorization endpoint instance");
	}
	
	
	@Override
	public Set<Object> getSingletons() {
		
		// Registers this constructed instance as the only singleton, so the container reuses it
		// for all requests.
		Set<Object> set = new HashSet<>();
		
		set.add(this);
		
		ProviderLoggers.MAIN.debug("[OP2301] Registered the direct authorization endpoint with the JAX-RS container");
		
		return set;
	}
	
	
	/**
	 * Processes a direct authorisation request.
	 *
	 * @param authzHeader  The Authorization header value. May be
	 *                     {@code null}.
	 * @param issuerHeader Custom OpenID Provider issuer URL request
	 *                     header to identify the target tenant.
	 *                     Optional, takes precedence over other
	 *                     means of tenant identification. May be
	 *                     {@code null}.
	 * @param tidHeader    Custom tenant ID request header. Optional,
	 *                     takes precedence over other means of tenant
	 *                     identification. May be {@code null}.
	 * @param jsonString   The JSON string.
	 *
	 * @return An authorisation response with continuation action, or
	 * an error response.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response postDirectAuthorization(@HeaderParam("Authorization") @Nullable final String authzHeader,
						@HeaderParam("Issuer") @Nullable final String issuerHeader,
						@HeaderParam("Tenant-ID") @Nullable final String tidHeader,
						@Nullable final String jsonString) {
		
		final TenantContext tenantCtx;
		try {
			// The tenant must be resolved first because the token check reads its configuration
			// from the tenant context.
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.AUTHZ.error("[OP2303] Invalid direct authz request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		
		// No result is used, so a rejected token can only stop the request by throwing out of this
		// method.
		config.apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
		
		// This assertion is evaluated only when assertions are enabled in the JVM. It does not
		// guard anything in normal runs.
		assert authzHeader != null;
		
		try {
			// Parsing runs inside the try, so a malformed or absent body maps to 400 through
			// ParseException.
			return handler.submitDirectAuthorization(DirectAuthorizationRequest.parse(jsonString), tenantCtx).toJAXRSResponse();
			
		} catch (ParseException e) {
			return WebAPIErrorResponse.badRequest(e.getMessage());
		} catch (GeneralException e) {
			// Errors raised by the handler keep their own OAuth error object and status. Unlike
			// the catch-all, these are not logged.
			return WebAPIErrorResponse.forErrorObject(e.getErrorObject());
		} catch (SessionQuotaException e) {
			return com.nimbusds.sessionstore.rest.WebAPIErrorResponse.exhaustedSessionQuota(e);
		} catch (Exception e) {
			ProviderLoggers.DIRECT_AUTHZ.error("[OP2302]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
	}
}
