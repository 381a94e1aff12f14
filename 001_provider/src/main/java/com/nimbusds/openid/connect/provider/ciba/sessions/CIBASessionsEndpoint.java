/*
 * Accepts CIBA authorisations and serves pending CIBA requests from a queue, as two POST
 * operations for the OpenID provider. Both operations resolve the tenant from the Issuer and
 * Tenant-ID headers, then authenticate the caller, then act, and return an error response early at
 * any failed step. Authorize takes a JSON body with a signed JWT carried as a Bearer token, which
 * CallbackTokenCodec verifies against the tenant's OP JWK set. Queue polling takes either a
 * session ID under a custom "SID" scheme or, when the queue configuration holds an API token hash,
 * a Bearer token. On a hit, polling signs a fresh token with the same codec that authorize
 * verifies.
 */
package com.nimbusds.openid.connect.provider.ciba.sessions;

import com.nimbusds.common.id.SID;
import com.nimbusds.common.oauth2.MasterAccessTokenValidator;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.ExpiredJWTException;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessTokenParseUtils;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.oauth2.sdk.token.TokenSchemeError;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.assurance.AssuranceConfiguration;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ClaimsRequestResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.ciba.codecs.CallbackTokenCodec;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestQueue;
import com.nimbusds.openid.connect.provider.ciba.queue.PendingCIBARequest;
import com.nimbusds.openid.connect.provider.common.WebAPIErrorResponse;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provider CIBA sessions HTTP endpoint.
 *
 * <p>Supports the following operations:
 *
 * <ul>
 *     <li>Receive CIBA authorisations.
 *     <li>Poll the CIBA request queue.
 * </ul>
 */
@ThreadSafe
@Path("/")
public class CIBASessionsEndpoint extends Application {
	
	
	/**
	 * The {@code SID} scheme.
	 */
	static final AccessTokenType SID_SCHEME = new AccessTokenType("SID");
	
	
	/**
	 * The authentication challenge response to return in case of missing
	 * SID token.
	 */
	static final Response WWW_AUTHENTICATE_SID_RESPONSE = Response
		.status(Response.Status.UNAUTHORIZED)
		.header(HttpHeaders.WWW_AUTHENTICATE, SID_SCHEME.getValue())
		.build();

	
	/**
	 * The authentication challenge response to return in case of a
	 * missing SID or Bearer token.
	 */
	static final Response WWW_AUTHENTICATE_SID_OR_BEARER_RESPONSE = Response
		.status(Response.Status.UNAUTHORIZED)
		.header(HttpHeaders.WWW_AUTHENTICATE, SID_SCHEME.getValue())
		.header(HttpHeaders.WWW_AUTHENTICATE, AccessTokenType.BEARER.getValue())
		.build();
	
	
	/**
	 * SID token scheme error.
	 */
	static class SIDSchemeError extends TokenSchemeError {
		/**
		 * Builds a token scheme error for the "SID" scheme, passing the given code, description
		 * and status with the URI, realm and scope left null.
		 */
		public SIDSchemeError(final String code,
				      final String description,
				      final int httpStatusCode) {
			super(SID_SCHEME, code, description, httpStatusCode, null, null, null);
		}
		
		@Override
		public TokenSchemeError setDescription(final String description) {
			// Returns a new instance rather than changing this one, so the shared
			// INVALID_SID_SCHEME_ERROR keeps its "Invalid SID" description after the challenge
			// response entity is built from it.
			return new SIDSchemeError(getCode(), description, getHTTPStatusCode());
		}
		
		
		@Override
		public TokenSchemeError appendDescription(String text) { return null; }
		
		@Override
		public TokenSchemeError setHTTPStatusCode(final int httpStatusCode) { return null; }
		
		@Override
		public TokenSchemeError setURI(final URI uri) { return null; }
		
		public TokenSchemeError setRealm(String realm) { return null; }
		
		public TokenSchemeError setScope(Scope scope) { return null; }
	}
	
	
	/**
	 * The invalid SID error.
	 */
	static final SIDSchemeError INVALID_SID_SCHEME_ERROR = new SIDSchemeError("invalid_sid", "Invalid SID", HTTPResponse.SC_UNAUTHORIZED);
	
	
	/**
	 * The authentication challenge response to return in case of a
	 * invalid SID.
	 */
	static final Response WWW_AUTHENTICATE_INVALID_SID_RESPONSE = Response
		.status(Response.Status.UNAUTHORIZED)
		.header(HttpHeaders.WWW_AUTHENTICATE, INVALID_SID_SCHEME_ERROR.toWWWAuthenticateHeader())
		.type(MediaType.APPLICATION_JSON_TYPE)
		.entity(INVALID_SID_SCHEME_ERROR.setDescription("Unauthorized: Invalid SID").toJSONObject().toJSONString())
		.build();
	
	
	/**
	 * The CIBA authorisation receiver.
	 */
	private final CIBAAuthorizationReceiver receiver;
	
	
	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore sessionStore;
	

	/**
	 * The CIBA request queue.
	 */
	private final @Nullable CIBARequestQueue requestQueue;
	
	
	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;
	
	
	/**
	 * Creates a new JAX-RS CIBA session endpoint.
	 *
	 * @param ctx The servlet context. Must not be {@code null}.
	 */
	public CIBASessionsEndpoint(final @Context ServletContext ctx) {
		// The tenant resolver, receiver, session store and queue all come from the provider
		// context attached to the servlet context, so every request handled by this instance
		// shares them.
		this.tenantResolver = ProviderContext.from(ctx).getTenantResolver();
		ProviderContext providerCtx = ProviderContext.from(ctx);
		// The receiver gets the same subject session store that is kept in the field used by queue
		// polling.
		this.receiver = new CIBAAuthorizationReceiver(providerCtx.getClientRegistry(), providerCtx.getIDTokenFactory(), providerCtx.getAuthorizationStore(), providerCtx.getSubjectSessionStore());
		sessionStore = providerCtx.getSubjectSessionStore();
		requestQueue = providerCtx.getCIBARequestQueue();
		ProviderLoggers.MAIN.info("[OP6800] Created new JAX-RS CIBA session endpoint instance");
	}
	
	
	/**
	 * Registers this already built instance, so the container does not create the resource itself;
	 * a new set is built on each call.
	 */
	@Override
	public Set<Object> getSingletons() {
		Set<Object> set = new HashSet<>();
		set.add(this);
		ProviderLoggers.MAIN.debug("[OP6801] Registered the CIBA session endpoint with the JAX-RS container");
		return set;
	}
	
	
	/**
	 * JAX-RS resource for CIBA session authorisation.
	 *
	 * @param authzHeader The {@code Authorization} header.
	 * @param opIssuerHeader The {@code Issuer} header.
	 * @param tidHeader The {@code Tenant-ID} header.
	 * @param cibaAuthZJSON  The JSON object representing the CIBA
	 *                       authorisation. Must not be {@code null}.
	 *
	 * @return  A {@link Response.Status#NO_CONTENT HTTP 204 No Content}
	 *          on success.
	 */
	@Path("/authorize")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response authorize(final @HeaderParam(HttpHeaders.AUTHORIZATION) @Nullable String authzHeader,
				  final @HeaderParam("Issuer") @Nullable String opIssuerHeader,
				  final @HeaderParam("Tenant-ID") @Nullable String tidHeader,
				  final String cibaAuthZJSON) {
		// The tenant must be known before authentication, because the JWK set used to verify the
		// callback token is loaded per tenant.
		TenantContext tenantCtx;

		try {
			tenantCtx = tenantResolver.resolveTenantContext(opIssuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.CIBA.error("[OP6802] Invalid CIBA authz request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		// A null or blank header gets the missing Bearer token challenge without any parsing.
		if (StringUtils.isBlank(authzHeader)) {
			return MasterAccessTokenValidator.MISSING_BEARER_TOKEN.toWebAppResponse();
		}
		
		CallbackTokenCodec.Claims callbackTokenClaims;
		
		try {
			// The Bearer value must itself be a compact signed JWT. A header that is not Bearer
			// fails in the OAuth 2.0 parser, and a malformed JWT fails in SignedJWT.parse. Both
			// land in the catch below, together with signature and claim failures from verify.
			SignedJWT callbackToken = SignedJWT.parse(BearerAccessToken.parse(authzHeader).getValue());
			callbackTokenClaims = CallbackTokenCodec.verify(callbackToken, CachingJWKSetLoader.loadForOP(tenantCtx));
		} catch (ParseException | java.text.ParseException | BadJOSEException e) {
			ProviderLoggers.CIBA.info("[OP6803]{} Unauthorized CIBA authz request: {}", LogUtils.log(tenantCtx), e.getMessage());
			// ExpiredJWTException is a kind of BadJOSEException, so it is singled out inside the
			// shared catch to return invalid_token with an "Expired token" description instead of
			// the generic invalid token response.
			if (e instanceof ExpiredJWTException) {
				return Response
					.status(BearerTokenError.INVALID_TOKEN.getHTTPStatusCode())
					.header(HttpHeaders.WWW_AUTHENTICATE, BearerTokenError.INVALID_TOKEN.setDescription("Expired token").toWWWAuthenticateHeader())
					.entity(new ErrorObject(BearerTokenError.INVALID_TOKEN.getCode(), "Unauthorized: Expired token").toJSONObject().toJSONString())
					.type("application/json")
					.build();
			} else {
				return MasterAccessTokenValidator.INVALID_BEARER_TOKEN.toWebAppResponse();
			}
		}
		
		CIBAAuthorization cibaAuthZ;

		try {
			// The body is parsed only after the token has been verified, so an unauthenticated
			// caller gets a 401 even when its body is malformed, rather than a 400.
			cibaAuthZ = CIBAAuthorization.parse(cibaAuthZJSON);
		} catch (ParseException e) {
			ProviderLoggers.CIBA.info("[OP6804]{} Invalid CIBA authz request: {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// A GeneralException carries its own error object and is logged at info with the client
		// ID, subject and only the key part of the session ID. Any other exception is logged with
		// its stack trace and gives a generic server error.
		try {
			receiver.receive(cibaAuthZ, callbackTokenClaims, tenantCtx);
		} catch (GeneralException e) {
			ProviderLoggers.CIBA.info("[OP6805]{} CIBA authz failed: {}: client_id={} sub={} sid_key={}",
				LogUtils.log(tenantCtx),
				e.getMessage(),
				callbackTokenClaims.clientID(),
				cibaAuthZ.sub(),
				cibaAuthZ.subjectSID() != null ? SIDGenerator.extractSIDKey(cibaAuthZ.subjectSID()) : null);
			return WebAPIErrorResponse.forErrorObject(e.getErrorObject());
		} catch (Exception e) {
			ProviderLoggers.CIBA.error("[OP6806]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
		
		// Success returns HTTP 204 with no body.
		return Response
			.noContent()
			.build();
	}
	
	
	/**
	 * JAX-RS resource for polling a CIBA request queue.
	 *
	 * @param authzHeader The {@code Authorization} header.
	 * @param opIssuerHeader The {@code Issuer} header.
	 * @param tidHeader The {@code Tenant-ID} header.
	 * @param subjectValue The subject identifier, required for bearer
	 *                     token access, {@code null} if not specified.
	 * @return The CIBA request details, or
	 *         {@link Response.Status#NO_CONTENT HTTP 204 No Content}
	 *         if none.
	 */
	@Path("/queue/poll")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response pollRequestQueue(final @HeaderParam(HttpHeaders.AUTHORIZATION) @Nullable String authzHeader,
					 final @HeaderParam("Issuer") @Nullable String opIssuerHeader,
					 final @HeaderParam("Tenant-ID") @Nullable String tidHeader,
					 @FormParam("subject") @Nullable String subjectValue) {
		// Tenant resolution failures end the request before the queue state is checked.
		TenantContext tenantCtx;

		try {
			tenantCtx = tenantResolver.resolveTenantContext(opIssuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.CIBA.error("[OP6807] Invalid CIBA authz request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}

		// A null or disabled queue answers 403 with a JSON error whose code is "disabled",
		// whatever the Authorization header holds.
		if (requestQueue == null || ! requestQueue.isEnabled()) {
			ProviderLoggers.CIBA.debug("[OP6808]{} CIBA request queue is disabled", LogUtils.log(tenantCtx));
			return Response
				.status( 403, "Forbidden")
				.entity(new ErrorObject("disabled", "The CIBA request queue is disabled").toJSONObject().toJSONString())
				.type(MediaType.APPLICATION_JSON_TYPE)
				.build();
		}
		
		// An enabled queue is expected to have a configuration; the assert only runs when
		// assertions are enabled.
		assert requestQueue.getConfiguration() != null;
		
		// The SID scheme is always accepted. Bearer is accepted only when the queue configuration
		// holds an API token SHA-256 hash. With no hash, a request without a header gets a
		// challenge naming SID alone.
		Set<AccessTokenType> supportedAccessTokenTypes = new HashSet<>();
		supportedAccessTokenTypes.add(SID_SCHEME);
		
		if (requestQueue.getConfiguration().apiAccessTokenSHA256 != null) {
			supportedAccessTokenTypes.add(AccessTokenType.BEARER);
		}
		
		// The challenge lists every scheme the current configuration accepts.
		if (StringUtils.isBlank(authzHeader)) {
			if (supportedAccessTokenTypes.contains(AccessTokenType.BEARER)) {
				return WWW_AUTHENTICATE_SID_OR_BEARER_RESPONSE;
			}
			
			return WWW_AUTHENTICATE_SID_RESPONSE;
		}
		
		AccessTokenType accessTokenType;
		
		try {
			// A header whose scheme cannot be determined gives 400 rather than a 401 challenge.
			accessTokenType = AccessTokenParseUtils.determineAccessTokenTypeFromAuthorizationHeader(authzHeader);
		} catch (ParseException e) {
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}
		
		// A recognised but unaccepted scheme, for example Bearer when no hash is configured, gets
		// the same challenge as a missing header.
		if (! supportedAccessTokenTypes.contains(accessTokenType)) {
			if (supportedAccessTokenTypes.contains(AccessTokenType.BEARER)) {
				return WWW_AUTHENTICATE_SID_OR_BEARER_RESPONSE;
			}
			
			return WWW_AUTHENTICATE_SID_RESPONSE;
		}
		
		// A blank subject form parameter is treated as absent.
		Subject subjectParam = StringUtils.isNotBlank(subjectValue) ? new Subject(subjectValue) : null;
		
		final Subject subject;
		final SID sid;
		PendingCIBARequest pendingCIBARequest;
		
		// SID branch: the subject comes from the session that the SID names, and the optional
		// subject parameter only serves as a cross-check.
		if (SID_SCHEME.equals(accessTokenType)) {
			try {
				// A header whose value cannot be read under the SID scheme is answered with the
				// plain SID challenge, not a 400.
				sid = new SID(AccessTokenParseUtils.parseValueFromAuthorizationHeader(authzHeader, SID_SCHEME));
			} catch (ParseException e) {
				return WWW_AUTHENTICATE_SID_RESPONSE;
			}
			
			// Ensure the SID is valid
			var subjectSession = sessionStore.get(sid, SessionContext.NIA, false, tenantCtx);
			// No session for this SID in the tenant gives the invalid_sid challenge with a JSON
			// body.
			if (subjectSession == null) {
				ProviderLoggers.CIBA.info("[OP6820]{} Polled CIBA request queue by {}: Invalid SID or session",
					() -> tenantCtx,
					() -> getScheme(accessTokenType));
				return WWW_AUTHENTICATE_INVALID_SID_RESPONSE;
			}
			
			// When a subject is also posted, it must equal the session's subject, otherwise 400;
			// only the SID key part is logged.
			if (subjectParam != null && ! subjectParam.equals(subjectSession.getSubject())) {
				ProviderLoggers.CIBA.warn("[OP6809]{} CIBA queue poll request subject doesn't match session: sub={} session_sub={} sid_key={}",
					LogUtils.log(tenantCtx),
					subjectParam,
					subjectSession.getSubject(),
					getSIDKeyString(sid));
				return WebAPIErrorResponse.badRequest("The subject doesn't match the subject of the session");
			}
			subject = subjectSession.getSubject();
			Base64URL sidKey = SIDGenerator.extractSIDKey(sid);
			// The poll is scoped by subject, the key extracted from the SID, and the tenant ID.
			pendingCIBARequest = requestQueue.poll(subject, sidKey, tenantCtx.getTenantID()); // explicit SID
		} else if (AccessTokenType.BEARER.equals(accessTokenType)) {
			// Bearer branch: the token does not identify a user, so the subject parameter is
			// mandatory.
			if (subjectParam == null) {
				return WebAPIErrorResponse.badRequest("A subject is required");
			}
			
			// The whole Authorization header is checked against the configured hash before the
			// queue is polled.
			requestQueue.getConfiguration().apiAccessTokenSHA256
				.validateBearerAccessToken(authzHeader);
			
			subject = subjectParam;
			sid = null;
			// No SID key is passed, so the queue is polled by subject and tenant only.
			pendingCIBARequest = requestQueue.poll(subject, null, tenantCtx.getTenantID()); // implicit SID
		} else {
			// should never occur
			throw new ProviderException();
		}
		
		
		// An empty queue answers 204. The log arguments are suppliers, so getScheme and
		// getSIDKeyString run only when info logging is enabled.
		if (pendingCIBARequest == null) {
			ProviderLoggers.CIBA.info("[OP6821]{} Polled CIBA request queue by {}: No pending request: sub={} sid_key={}",
				() -> tenantCtx,
				() -> getScheme(accessTokenType),
				() -> subject,
				() -> getSIDKeyString(sid));
			return Response
				.noContent()
				.build();
		}
		
		// The expiry is the request's creation time plus its expiresIn seconds; a request created
		// at T with expiresIn 600 yields a token expiring at T + 600 s.
		SignedJWT callbackToken = recreateCallbackToken(subject, pendingCIBARequest, tenantCtx);
		ProviderLoggers.CIBA.info("[OP6822]{} Polled CIBA request queue by {}: Pending request found: sub={} sid_key={} client_id={}",
			() -> LogUtils.log(tenantCtx),
			() -> getScheme(accessTokenType),
			() -> subject,
			() -> getSIDKeyString(sid),
			pendingCIBARequest::getClientID);
		
		// The response JSON is built from the pending request, the subject, the new callback
		// token, and a claims resolver set up from the tenant's verified claims support and custom
		// claims map.
		var responseJSONObject = pendingCIBARequest.toJSONObjectForAPI(
			subject,
			new ClaimsRequestResolver(AssuranceConfiguration.from(tenantCtx).supportsVerifiedClaims, CustomClaimsMap.from(tenantCtx)),
			callbackToken);
		
		return Response
			.ok()
			.entity(responseJSONObject.toJSONString())
			.type(MediaType.APPLICATION_JSON_TYPE)
			.build();
	}
	
	
	/**
	 * Signs with the tenant's OP JWK set from the same caching loader that authorize uses to
	 * verify. The token carries the request key, client ID, expiry, the polling subject, and the
	 * NIA subject SID key stored with the request.
	 */
	private static SignedJWT recreateCallbackToken(final Subject subject, final PendingCIBARequest pendingCIBARequest, final TenantContext tenantCtx) {
		
		JWKSet opJWKSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		return CallbackTokenCodec.create(
			pendingCIBARequest.key(),
			pendingCIBARequest.getClientID(),
			pendingCIBARequest.created().plusSeconds(pendingCIBARequest.expiresIn()),
			subject,
			pendingCIBARequest.niaSubjectSIDKey(),
			opJWKSet);
	}
	
	
	/**
	 * Maps the scheme to a log label: Bearer gives "token" and SID gives "SID". Any other type
	 * throws ProviderException, but callers only pass types that passed the supported type check.
	 */
	static String getScheme(final AccessTokenType accessTokenType) {
		if (AccessTokenType.BEARER.equals(accessTokenType)) {
			return "token";
		} else if (SID_SCHEME.equals(accessTokenType)) {
			return "SID";
		} else {
			throw new ProviderException();
		}
	}
	
	
	/**
	 * Gives the SID key as a log string: null for a null SID, as in the Bearer branch, and
	 * "[illegal]" when the key cannot be extracted. Extraction errors therefore never surface from
	 * a log call.
	 */
	static String getSIDKeyString(@Nullable final SID sid) {
		if (sid == null) {
			return null;
		}
		try {
			return SIDGenerator.extractSIDKey(sid).toString();
		} catch (Exception e) {
			return "[illegal]";
		}
	}
}
