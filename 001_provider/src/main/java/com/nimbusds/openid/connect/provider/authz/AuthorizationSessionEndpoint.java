package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.common.id.SID;
import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.messages.in.AuthorizationSessionStartRequest;
import com.nimbusds.openid.connect.provider.authz.messages.in.Consent;
import com.nimbusds.openid.connect.provider.authz.messages.out.DecoratedAuthorizationResponse;
import com.nimbusds.openid.connect.provider.authz.resolvers.IllegalOIDCErrorSpecException;
import com.nimbusds.openid.connect.provider.authz.resolvers.OIDCErrorResolver;
import com.nimbusds.openid.connect.provider.authz.session.AuthorizationSession;
import com.nimbusds.openid.connect.provider.common.TypedMessage;
import com.nimbusds.openid.connect.provider.common.WebAPIErrorResponse;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.HashSet;
import java.util.Set;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JAX-RS authorisation session endpoint resource.
 *
 * <p>Handles actions sent by the authenticator and consenter:
 *
 * <ul>
 *     <li>Start authorisation session.
 *     <li>Authorisation session subject information submission.
 *     <li>Authorisation session user consent submission.
 *     <li>Authorisation session cancellation.
 * </ul>
 */
@ThreadSafe
@Path("/")
public class AuthorizationSessionEndpoint extends Application {
	
	
	/**
	 * The authorisation session handler.
	 */
	private final AuthorizationSessionHandler handler;
	
	
	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;
	
	
	/**
	 * Creates a new authorisation session endpoint instance.
	 *
	 * @param servletContext The servlet context. Not {@code null}.
	 */
	public AuthorizationSessionEndpoint(@Context final ServletContext servletContext) {
		
		// Tenant resolution and the session handler both come from the shared provider context, so
		// this resource holds no per-tenant state of its own.
		tenantResolver = ProviderContext.from(servletContext).getTenantResolver();
		
		handler = ProviderContext.from(servletContext).getAuthorizationSessionHandler();
		
		ProviderLoggers.MAIN.info("[OP2200] Created new JAX-RS authorization session endpoint instance");
	}
	
	
	@Override
	public Set<Object> getSingletons() {
		
		// Returns this constructed instance as the only singleton, so the container serves every
		// request with it and never builds the resource per request.
		Set<Object> set = new HashSet<>();
		
		set.add(this);
		
		ProviderLoggers.MAIN.debug("[OP2201] Registered the authorization session endpoint with the JAX-RS container");
		
		return set;
	}
	
	
	/**
	 * Starts a new authorisation session.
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
	 * @param isAjax       The {@code ajax} query parameter,
	 *                     {@code false} if not specified.
	 * @param jsonString   The JSON string.
	 *
	 * @return An authorisation session response.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response startSession(@HeaderParam("Authorization") @Nullable final String authzHeader,
				     @HeaderParam("Issuer") @Nullable final String issuerHeader,
				     @HeaderParam("Tenant-ID") @Nullable final String tidHeader,
				     @DefaultValue("false") @QueryParam("ajax") final boolean isAjax,
				     final String jsonString) {
		
		// The tenant is resolved before anything else because the API token check and all later
		// steps read their configuration from the tenant context.
		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.AUTHZ.error("[OP2203] Invalid authz session request: {}", e.getMessage());
			// An unknown or unavailable tenant gets the error object carried by the exception, and
			// the bearer token is never checked.
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		
		// No return value is used here, so a rejected token can only stop the request by throwing
		// out of this method. That exception escapes the try blocks below.
		config.apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
		
		AuthorizationSessionStartRequest startRequest;
		
		try {
			// Parsing happens only after the token check, so callers without a valid token never
			// get JSON parse errors back.
			startRequest = AuthorizationSessionStartRequest.parse(jsonString);
		} catch (ParseException e) {
			ProviderLoggers.AUTHZ.info("[OP2202]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}
		
		try {
			// Any failure inside the handler becomes a generic 500 response. The message and stack
			// trace are logged, not returned.
			return handler.startAuthorizationSession(startRequest, tenantCtx).toJAXRSResponse();
			
		} catch (Exception e) {
			ProviderLoggers.AUTHZ.error("[OP2204]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
	}
	
	
	/**
	 * Submits a subject session or a user consent for an
	 * authorisation session.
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
	 * @param sidString    The authorisation session identifier. Must
	 *                     not be {@code null}.
	 * @param jsonString   The JSON string.
	 *
	 * @return An authorisation response with continuation action, or
	 *         an error response.
	 */
	@Path("/{sid}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response submitAdditionalData(@HeaderParam("Authorization") @Nullable final String authzHeader,
				     @HeaderParam("Issuer") @Nullable final String issuerHeader,
				     @HeaderParam("Tenant-ID") @Nullable final String tidHeader,
					     @PathParam("sid") final String sidString,
					     final String jsonString) {
		
		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.AUTHZ.error("[OP2214] Invalid authz session request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		
		config.apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
		
		// The path segment is wrapped as given. Whether the session exists is only known once the
		// handler is called.
		final SID sid = new SID(sidString);
		
		JSONObject jsonObject;
		
		try {
			// The body is parsed into a generic object first, because its keys decide which
			// message type it holds.
			jsonObject = JSONObjectUtils.parse(jsonString);
			
		} catch (ParseException e) {
			ProviderLoggers.AUTHZ.debug("[OP2205]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}
		
		try {
			TypedMessage message;
			
			// The presence of a "sub" key alone selects a subject session. A consent body that
			// carries "sub" is parsed as a subject session and never reaches the consent parser.
			if (jsonObject.containsKey("sub")) {
				
				// subject session is submitted
				
				SubjectSession subjectSession = SubjectSession.parse(jsonObject);
				
				message = handler.submitSubjectSession(sid, subjectSession, tenantCtx);
			} else {
				
				// user consent is submitted
				Consent consent = Consent.parse(jsonObject);
				
				message = handler.submitConsent(sid, consent, tenantCtx);
			}
			
			// A null from either handler call means the session ID is not known.
			if (message == null) {
				return WebAPIErrorResponse.invalidSID();
			}
			
			return message.toJAXRSResponse();
			
		} catch (ParseException | BadAPIRequestException e) {
			ProviderLoggers.AUTHZ.info("[OP2206]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		} catch (SessionQuotaException e) {
			ProviderLoggers.AUTHZ.info("[OP2208]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			return com.nimbusds.sessionstore.rest.WebAPIErrorResponse.exhaustedSessionQuota(e);
		} catch (Exception e) {
			ProviderLoggers.AUTHZ.error("[OP2209]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
	}
	
	
	/**
	 * Cancels an authorisation session.
	 *
	 * @param authzHeader      The Authorization header value. May be
	 *                         {@code null}.
	 * @param issuerHeader     Custom OpenID Provider issuer URL request
	 *                         header to identify the target tenant.
	 *                         Optional, takes precedence over other
	 *                         means of tenant identification. May be
	 *                         {@code null}.
	 * @param tidHeader        Custom tenant ID request header.
	 *                         Optional, takes precedence over other
	 *                         means of tenant identification. May be
	 *                         {@code null}.
	 * @param sidString        The authorisation session identifier.
	 *                         Must not be {@code null}.
	 * @param errorCode        The error code for the cancellation,
	 *                         {@code access_denied} if not
	 *                         specified.
	 * @param errorDescription The error description for the
	 *                         cancellation. May be {@code null}.
	 * @param errorURI         A URI to a page describing the reason
	 *                         for the session cancellation and any
	 *                         actions the end-user may take in
	 *                         response. May be {@code null}.
	 *
	 * @return An authorisation response with continuation action, or
	 *         an error response.
	 */
	@Path("/{sid}")
	@DELETE
	public Response cancelAuthorization(@HeaderParam("Authorization") @Nullable final String authzHeader,
				     @HeaderParam("Issuer") @Nullable final String issuerHeader,
				     @HeaderParam("Tenant-ID") @Nullable final String tidHeader,
					    @PathParam("sid") final String sidString,
					    @DefaultValue("access_denied") @QueryParam("error") final String errorCode,
					    @QueryParam("error_description") @Nullable final String errorDescription,
					    @QueryParam("error_uri") @Nullable final String errorURI) {
		
		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.AUTHZ.error("[OP2207] Invalid authz session request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		
		config.apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
		
		try {
			// The error code defaults to access_denied. A code the resolver will not accept throws
			// IllegalOIDCErrorSpecException, which maps to 400 below.
			ErrorObject errorObject = OIDCErrorResolver.resolve(errorCode, errorDescription, errorURI);
			DecoratedAuthorizationResponse authorizationResponse = handler.cancelAuthorization(new SID(sidString), errorObject, tenantCtx);
			
			// Null means the session ID is not known, as opposed to a session that cannot be
			// cancelled, which throws BadAPIRequestException.
			if (authorizationResponse == null) {
				return WebAPIErrorResponse.invalidSID();
			}
			
			return authorizationResponse.toJAXRSResponse();
		
		} catch (BadAPIRequestException | IllegalOIDCErrorSpecException e) {
			ProviderLoggers.AUTHZ.info("[OP2210]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		} catch (Exception e) {
			ProviderLoggers.AUTHZ.error("[OP2211]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
	}
	
	
	/**
	 * Retrieves an authorisation session.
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
	 * @param sidString    The authorisation session identifier. Must
	 *                     not be {@code null}.
	 *
	 * @return The authorisation session response, or an error
	 *         response.
	 */
	@Path("/{sid}")
	@GET
	public Response getAuthorizationSession(@HeaderParam("Authorization") @Nullable final String authzHeader,
				     @HeaderParam("Issuer") @Nullable final String issuerHeader,
				     @HeaderParam("Tenant-ID") @Nullable final String tidHeader,
						@PathParam("sid") final String sidString) {
		
		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.AUTHZ.error("[OP2215] Invalid authz session request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		
		config.apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
		
		AuthorizationSession session;
		
		try {
			// The handler lookup takes only the SID, so the tenant context here is used only for
			// logging.
			session = handler.getAuthorizationSession(new SID(sidString));
		} catch (Exception e) {
			ProviderLoggers.AUTHZ.error("[OP2220]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
		
		// A null session is reported as an invalid SID. Lookup failures were already turned into
		// 500 above.
		if (session == null) {
			return WebAPIErrorResponse.invalidSID();
		}
		
		return session.toJAXRSResponse();
	}
	
	
	/**
	 * Updates the custom authorisation session data.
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
	 * @param sidString    The authorisation session identifier. Must
	 *                     not be {@code null}.
	 * @param jsonString   The JSON string, {@code null} if not
	 *                     specified.
	 *
	 * @return HTTP 204 No Content on success, else an error response.
	 */
	@Path("{sid}/data")
	@PUT
	public Response updateAuthorizationSessionData(@HeaderParam("Authorization") @Nullable final String authzHeader,
				     @HeaderParam("Issuer") @Nullable final String issuerHeader,
				     @HeaderParam("Tenant-ID") @Nullable final String tidHeader,
						       @PathParam("sid") final String sidString,
						       @Nullable final String jsonString) {
		
		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.AUTHZ.error("[OP2216] Invalid authz session request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		
		config.apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
		
		JSONObject jsonObject;
		
		try {
			// The body is optional here. Per the handler contract, null data means the current
			// session data is removed.
			jsonObject = jsonString != null && ! jsonString.trim().isEmpty() ? JSONObjectUtils.parse(jsonString) : null;
			
		} catch (ParseException e) {
			ProviderLoggers.AUTHZ.debug("[OP2212]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}
		
		boolean updated;
		
		try {
			updated = handler.updateAuthorizationSessionData(new SID(sidString), jsonObject, tenantCtx);
		} catch (Exception e) {
			ProviderLoggers.AUTHZ.error("[OP2213]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
		
		// False means the SID was not found, so success is 204 and a missing session is an invalid
		// SID error.
		if (updated) {
			return Response.noContent().build();
		}
		
		// Session SID not found
		return WebAPIErrorResponse.invalidSID();
	}
	
	
	/**
	 * Retrieves the authorisation session data.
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
	 * @param sidString    The authorisation session identifier. Must
	 *                     not be {@code null}.
	 *
	 * @return The authorisation session data as a JSON string.
	 */
	@Path("{sid}/data")
	@GET
	public Response getAuthorizationSessionData(@HeaderParam("Authorization") @Nullable final String authzHeader,
				     @HeaderParam("Issuer") @Nullable final String issuerHeader,
				     @HeaderParam("Tenant-ID") @Nullable final String tidHeader,
						    @PathParam("sid") final String sidString) {
		
		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.AUTHZ.error("[OP2217] Invalid authz session request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		
		config.apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
		
		AuthorizationSession session;
		
		try {
			// The lookup and error handling are the same as in getAuthorizationSession, including
			// the OP2220 log code.
			session = handler.getAuthorizationSession(new SID(sidString));
		} catch (Exception e) {
			ProviderLoggers.AUTHZ.error("[OP2220]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
		
		if (session == null) {
			return WebAPIErrorResponse.invalidSID();
		}
		
		// A session with no data yields an empty JSON object rather than an empty body, so callers
		// always receive an object.
		String json = session.getData() != null ? JSON.toJSON(session.getData()) : "{}";
		
		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}
}
