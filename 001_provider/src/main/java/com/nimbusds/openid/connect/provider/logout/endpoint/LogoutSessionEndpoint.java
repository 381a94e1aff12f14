package com.nimbusds.openid.connect.provider.logout.endpoint;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.WebAPIErrorResponse;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.in.LogoutConfirmation;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.in.LogoutSessionStartRequest;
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
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Logout (end-session) session endpoint.
 */
@ThreadSafe
@Path("/")
public class LogoutSessionEndpoint extends Application {
	
	
	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;
	
	
	/**
	 * The logout session handler, {@code null} if not available.
	 */
	private final @Nullable LogoutSessionHandler handler;
	
	
	/**
	 * Creates a new logout (end-session) session endpoint.
	 *
	 * @param servletContext The servlet context.
	 */
	public LogoutSessionEndpoint(final @Context ServletContext servletContext) {
		
		// Both dependencies are looked up once per instance. The handler may be null, but the
		// endpoint-disabled check below runs before any use of it.
		tenantResolver = ProviderContext.from(servletContext).getTenantResolver();
		handler = ProviderContext.from(servletContext).getLogoutSessionHandler();
		
		ProviderLoggers.MAIN.info("[OP2750] Created new JAX-RS logout session endpoint instance");
	}
	
	
	/**
	 * Registering this instance as a singleton makes the container reuse it for all requests,
	 * hence the thread-safety requirement.
	 */
	@Override
	public Set<Object> getSingletons() {
		
		Set<Object> set = new HashSet<>();
		set.add(this);
		ProviderLoggers.MAIN.debug("[OP2751] Registered the logout session endpoint with the JAX-RS container");
		return set;
	}
	
	
	/**
	 * Returns a 403 Forbidden response if the logout (end-session)
	 * endpoint has been disabled.
	 *
	 * @return The response.
	 */
	private static Response handlerNotAvailable() {
		
		// The 403 response is used both when the tenant has no logout endpoint configured and when
		// the handler is absent.
		return Response
			.status(403)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(new ErrorObject("endpoint_disabled", "Logout (end-session) endpoint disabled by op.logout.endpoint configuration").toJSONObject().toJSONString())
			.build();
	}
	
	
	/**
	 * Starts a logout (end-session) session.
	 *
	 * @param authzHeader The {@code Authorization} header.
	 * @param issuerHeader The issuer header.
	 * @param tidHeader The tenant ID header.
	 * @param jsonString The request body.
	 *
	 * @return The response.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response startSession(
		final @HeaderParam("Authorization") @Nullable String authzHeader,
		final @HeaderParam("Issuer") @Nullable String issuerHeader,
		final @HeaderParam("Tenant-ID") @Nullable String tidHeader,
		final @Nullable String jsonString) {
		
		// Resolve tenant
		TenantContext tenantCtx;
		try {
			// Tenant resolution comes first, because configuration and tokens are per tenant.
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.LOGOUT.error("[OP2756] Invalid start logout session request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		// Check if logout (end-session) endpoint is enabled
		LogoutEndpointConfiguration config = LogoutEndpointConfiguration.from(tenantCtx);
		// Requests are refused before token validation when the endpoint is disabled, because the
		// token validator is null in that case.
		if (config.endpoint == null) {
			return handlerNotAvailable();
		}
		
		// Validate API access token
		config.apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
		// After validateBearerAccessToken returns normally, a header is expected to be present.
		// Rejection happens inside that call, and this line only records the expectation for the
		// nullness checker.
		assert (authzHeader != null);
		
		LogoutSessionStartRequest startRequest;
		
		try {
			// A malformed body gets a 400 with the parse message, and the handler is not called.
			startRequest = LogoutSessionStartRequest.parse(jsonString);
		} catch (ParseException e) {
			ProviderLoggers.LOGOUT.info("[OP2752]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}
		
		try {
			return handler
				.onStart(startRequest, tenantCtx)
				.toJAXRSResponse();
		} catch (Exception e) {
			ProviderLoggers.LOGOUT.error("[OP2753]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
	}
	
	
	/**
	 * Submits a logout confirmation.
	 *
	 * @param authzHeader The {@code Authorization} header.
	 * @param issuerHeader The issuer header.
	 * @param tidHeader The tenant ID header.
	 * @param sidString The subject (end-user) session identifier.
	 * @param jsonString The request body.
	 *
	 * @return The response.
	 */
	@Path("/{sid}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response submitConfirmation(
		final @HeaderParam("Authorization") @Nullable String authzHeader,
		final @HeaderParam("Issuer") @Nullable String issuerHeader,
		final @HeaderParam("Tenant-ID") @Nullable String tidHeader,
		final @PathParam("sid") String sidString,
		final @Nullable String jsonString) {
		
		// Resolve tenant
		TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.LOGOUT.error("[OP2760] Invalid logout confirmation request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		// Get the logout (end-session) endpoint configuration
		LogoutEndpointConfiguration config = LogoutEndpointConfiguration.from(tenantCtx);
		if (config.endpoint == null) {
			return handlerNotAvailable();
		}
		
		// Validate API access token
		config.apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
		assert (authzHeader != null);
		
		// The path segment is wrapped as a SID as is, with no format check here.
		SID sid = new SID(sidString);
		
		LogoutConfirmation logoutConfirmation;
		
		try {
			logoutConfirmation = LogoutConfirmation.parse(jsonString);
		} catch (ParseException e) {
			ProviderLoggers.LOGOUT.info("[OP2754]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}
		
		try {
			return handler
				.onConfirmation(sid, logoutConfirmation, tenantCtx)
				.toJAXRSResponse();
		} catch (Exception e) {
			ProviderLoggers.LOGOUT.error("[OP2755]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
	}
}
