package com.nimbusds.openid.connect.provider.token.introspection;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenIntrospectionErrorResponse;
import com.nimbusds.oauth2.sdk.TokenIntrospectionRequest;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.clientauth.RandomClientAuthenticationID;
import com.nimbusds.openid.connect.provider.clientauth.SanitizedInvalidClientException;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.endpoints.IntrospectionEndpointResolver;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.SPIConverters;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.introspection.TokenIntrospectionResponseComposer;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateBindingValidator;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.provider.token.AbstractTokenHandler;
import com.nimbusds.openid.connect.provider.token.TokenEndpointConfiguration;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect provider token introspection handler. Supports client
 * authentication and client authorisation via access token, with plain JSON
 * or JWT-secured responses.
 */
@ThreadSafe
public class TokenIntrospectionHandler extends AbstractTokenHandler {


	/**
	 * The fixed additional scope value for introspection endpoint access.
	 */
	public static final Scope.Value FIXED_SCOPE_VALUE = new Scope.Value("urn:c2id:introspection_endpoint");


	/**
	 * The introspection endpoint resolver.
	 */
	private final IntrospectionEndpointResolver endpointResolver;


	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore sessionStore;


	/**
	 * Token introspection response composer.
	 */
	private final TokenIntrospectionResponseComposer responseComposer;


	/**
	 * The token introspection meters.
	 */
	private final TokenIntrospectionMeters meters = new TokenIntrospectionMeters();


	/**
	 * Creates a new token introspection handler.
	 *
	 * @param endpointResolver      The introspection endpoint resolver.
	 *                              Must not be {@code null}.
	 * @param tenantResolver        The tenant resolver. Must not be
	 *                              {@code null}.
	 * @param clientAuthenticator   The client authenticator. Must not be
	 *                              {@code null}.
	 * @param tlsConfig             The TLS configuration. Must not be
	 *                              {@code null}.
	 * @param clientReg             The client registry. Must not be
	 *                              {@code null}.
	 * @param claimsSource          The claims source. Must not be
	 *                              {@code null}.
	 * @param authzStore            The authorisation store. Must not be
	 *                              {@code null}.
	 * @param sessionStore          The subject session store. Must not be
	 *                              {@code null}.
	 * @param spiInitCtx            The provider SPI initialisation context.
	 *                              Must not be {@code null}.
	 */
	public TokenIntrospectionHandler(final IntrospectionEndpointResolver endpointResolver,
					 final TenantResolver tenantResolver,
					 final ClientAuthenticator clientAuthenticator,
					 final TLSConfiguration tlsConfig,
					 final ExtendedReadOnlyClientRegistry clientReg,
					 final AdvancedClaimsSource claimsSource,
					 final AuthorizationStore authzStore,
					 final SubjectSessionStore sessionStore,
					 final SPIInitContext spiInitCtx) {

		// The two false flags are passed to the base token handler as they stand.
		super(tenantResolver, clientAuthenticator, false, false, tlsConfig, clientReg, claimsSource, authzStore);

		this.endpointResolver = Objects.requireNonNull(endpointResolver);
		this.sessionStore = Objects.requireNonNull(sessionStore);
		this.responseComposer = loadResponseComposer(spiInitCtx);
	}


	private static TokenIntrospectionResponseComposer loadResponseComposer(final SPIInitContext spiInitCtx) {

		TokenIntrospectionResponseComposer responseComposer = ExtendedServiceLoaderUtility.loadSingleEnabled(
			TokenIntrospectionResponseComposer.class, spiInitCtx, "OP6530");

		// When no enabled composer is found, the built-in default is used, so the composer field
		// is never null.
		if (responseComposer == null) {

			responseComposer = new DefaultResponseComposer();
			Loggers.MAIN_LOG.info("[OP6530] Using default TokenIntrospectionResponseComposer: class={}", responseComposer.getClass());
		}

		return responseComposer;
	}


	/**
	 * Returns the token introspection response composer.
	 *
	 * @return The composer.
	 */
	TokenIntrospectionResponseComposer getResponseComposer() {

		return responseComposer;
	}


	/**
	 * Resolves the required scope values for a client to access the OAuth
	 * 2.0 token introspection endpoint.
	 *
	 * @param issuer The OpenID provider issuer.
	 *
	 * @return The required scope values.
	 */
	Set<Scope.Value> resolveRequiredScopeValues(final Issuer issuer) {

		// Ordered set of two values: the tenant's introspection endpoint URI and the fixed scope
		// value; holding either one grants access.
		return new LinkedHashSet<>(
			List.of(
				new Scope.Value(endpointResolver.resolveIntrospectionEndpointURI(issuer).toString()),
				FIXED_SCOPE_VALUE
			)
		);
	}


	/**
	 * Checks if the specified set contains at least one of the values in the
	 * required scope.
	 *
	 * @param requiredScope The required scope values, one of which needs to
	 *                      be in the request scope. Must not be
	 *                      {@code null}.
	 * @param requestScope  The request scope, or {@code null} if not
	 *                      specified.
	 *
	 * @return {@code true} if the request scope contains a required scope
	 *      value, {@code false} otherwise.
	 */
	static boolean isAllowed(final Set<Scope.Value> requiredScope, final @Nullable Scope requestScope) {

		// A null or empty request scope never grants access.
		if (CollectionUtils.isEmpty(requestScope)) {
			return false;
		}

		// One matching value is enough, e.g. a client holding only the fixed scope value is
		// allowed even without the endpoint URI value.
		for (Scope.Value requiredScopeValue: requiredScope) {
			if (requestScope.contains(requiredScopeValue)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Validates the client authentication for the specified token
	 * introspection request. Checks the client must be registered for at
	 * least one of the required scope values.
	 *
	 * @param auth The ongoing client authentication.
	 * @param ctx  The processing context.
	 *
	 * @return {@code null} if the client was successfully authenticated,
	 *         else the corresponding error.
	 */
	private @Nullable ErrorObject validateClientAuthentication(final ClientAuthentication auth, final Context ctx) {

		ClientDetails clientDetails;

		try {
			clientDetails = getClientResolver().resolve(
				auth::getClientID,
				auth,
				new RandomClientAuthenticationID(),
				(RequestContext) ctx.getTenantContext(),
				ProviderLoggers.TOKEN_INTROSPECTION);
		} catch (SanitizedInvalidClientException e) {
			meters.invalidClientErrors.mark();
			return e.getErrorObject();
		}

		// The client resolver is expected to admit only confidential clients to this endpoint.
		assert ClientType.CONFIDENTIAL.equals(clientDetails.getType());

		ctx.setOIDCClientInformationSupplier(clientDetails.getInfo().getID(), clientDetails::getInfo);

		Set<Scope.Value> requiredScope = resolveRequiredScopeValues(ctx.getIssuer());

		if (! isAllowed(requiredScope, clientDetails.getInfo().getMetadata().getScope())) {
			meters.insufficientScopeErrors.mark();
			ProviderLoggers.TOKEN_INTROSPECTION.info("[OP6513]{} Insufficient scope: client_id={}", LogUtils.log(ctx.getTenantContext()), LogSanitizer.sanitize(clientDetails.getInfo().getID()));
			return OAuth2Error.ACCESS_DENIED.setDescription("Client must be registered for at least one of the scope values: " + requiredScope);
		}

		return null;
	}


	/**
	 * Validates the 'Bearer' authorisation for the specified token
	 * introspection request. Checks the associated client must be
	 * registered for at least one of the required scope values.
	 *
	 * @param accessToken The bearer access token, as presented in the
	 *                    introspection request.
	 * @param clientCert  The client X.509 certificate, {@code null} if not
	 *                    specified.
	 * @param ctx         The processing context.
	 *
	 * @return {@code null} if the associated client is authorised to
	 *         introspect the token, else the corresponding error.
	 */
	@SuppressWarnings("ConstantConditions")
	private @Nullable ErrorObject validateClientAuthorization(final AccessToken accessToken, final @Nullable X509Certificate clientCert, final Context ctx) {

		// The authorising token is inspected without revocation and without an audience check;
		// only the introspected token may be revoked later.
		AccessTokenAuthorization tokenAuthz = getAuthorizationStore().inspect(accessToken, false, null, ctx.getTenantContext());

		if (tokenAuthz == null) {
			meters.invalidClientErrors.mark();
			ProviderLoggers.TOKEN_INTROSPECTION.info("[OP6516]{} Introspection not authorized: Invalid / expired token", LogUtils.log(ctx.getTenantContext()));
			return BearerTokenError.INVALID_TOKEN;
		}

		// Check x5t#S256 binding (if any)
		if (tokenAuthz.getClientCertificateConfirmation() != null) {

			X509CertificateConfirmation submittedCnf = null;

			if (clientCert != null) {
				submittedCnf = X509CertificateConfirmation.of(clientCert);
			}

			if (! ClientX509CertificateBindingValidator.isValid(tokenAuthz, submittedCnf, ProviderLoggers.TOKEN_INTROSPECTION)) {
				meters.invalidClientErrors.mark();
				return BearerTokenError.INVALID_TOKEN.setDescription("Missing / invalid client X.509 certificate for x5t#S256 bound access token");
			}
		}

		// No registered client information is loaded for token-based authorisation, so the
		// supplier yields null.
		ctx.setOIDCClientInformationSupplier(tokenAuthz.getClientID(), () -> null);

		Set<Scope.Value> requiredScope = resolveRequiredScopeValues(ctx.getIssuer());

		if (! isAllowed(requiredScope, tokenAuthz.getScope())) {
			meters.insufficientScopeErrors.mark();
			ProviderLoggers.TOKEN_INTROSPECTION.info("[OP6519]{} Introspection forbidden: Insufficient token scope: scope={}, sub={}, client_id={}", LogUtils.log(ctx.getTenantContext()),
				tokenAuthz.getScope(), tokenAuthz.getSubject(), LogSanitizer.sanitize(tokenAuthz.getClientID()));
			return BearerTokenError.INSUFFICIENT_SCOPE;
		}

		return null;
	}


	/**
	 * Processes the specified HTTP request for token introspection. Supports
	 * only client authorisation via bearer access token /  client
	 * authentication.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The HTTP response.
	 */
	@Override
	public HTTPResponse process(final HTTPRequest httpRequest) {

		Context ctx;

		try {
			ctx = new Context(getRequestContextResolver().resolve(httpRequest), getClientRegistry(), getAdvancedClaimsSource());
		} catch (TenantUnavailableException e) {
			ProviderLoggers.TOKEN_INTROSPECTION.error("[OP6521] Invalid token introspection request: {}", e.getMessage());
			meters.invalidRequests.mark();
			return e.toHTTPResponse();
		}

		TokenIntrospectionRequest introspectionRequest;

		try {
			introspectionRequest = TokenIntrospectionRequest.parse(httpRequest);
		} catch (ParseException e) {
			meters.invalidRequests.mark();
			ProviderLoggers.TOKEN_INTROSPECTION.info("[OP6510]{} Invalid token introspection request: {}", LogUtils.log(ctx.getTenantContext()), e.getMessage());
			return new TokenIntrospectionErrorResponse(OAuth2Error.INVALID_REQUEST.appendDescription(": " + e.getMessage())).toHTTPResponse();
		}

		ErrorObject error;

		// A bearer token in the Authorization header takes precedence over client authentication
		// when both are present.
		if (introspectionRequest.getClientAuthorization() != null) {

			error = validateClientAuthorization(introspectionRequest.getClientAuthorization(), httpRequest.getClientX509Certificate(), ctx);

		} else if (introspectionRequest.getClientAuthentication() != null) {

			error = validateClientAuthentication(introspectionRequest.getClientAuthentication(), ctx);

		} else {
			meters.invalidRequests.mark();
			error = OAuth2Error.INVALID_REQUEST.appendDescription(": Missing client authentication / token");
		}

		if (error != null) {
			return new TokenIntrospectionErrorResponse(error).toHTTPResponse();
		}

		// Revocation is requested only by a "revoke" parameter equal to "true"; it happens inside
		// the store inspection and only after the caller has passed authentication or
		// authorisation above.
		boolean revokeAfterInspection = URLUtils.parseParameters(httpRequest.getQuery()).getOrDefault("revoke", List.of()).contains("true");

		TokenIntrospectionSuccessResponse successResponse;
		// Any failure while inspecting or composing is reported as a generic server error, and the
		// message is only logged.
		try {
			successResponse = process(introspectionRequest, revokeAfterInspection, ctx);
		} catch (Exception e) {
			meters.serverErrors.mark();
			ProviderLoggers.TOKEN_INTROSPECTION.error("[OP6514]{} Token introspection error: {}", LogUtils.log(ctx.getTenantContext()), e.getMessage(), e);
			return new TokenIntrospectionErrorResponse(OAuth2Error.SERVER_ERROR).toHTTPResponse();
		}

		TokenEndpointConfiguration.Introspection config = TokenEndpointConfiguration.from(ctx.getTenantContext()).introspection;

		// Legacy JWT response
		if (JWTResponseUtils.matchesAcceptHeader(JWTResponseUtils.CONTENT_TYPE_LEGACY, httpRequest)) {

			return JWTResponseUtils.toLegacyHTTPResponseWithJWT(
				ctx.getIssuer(),
				new Audience(ctx.getClientID()),
				successResponse,
				config.jwtType,
				new ConfiguredJWTSigner(ctx.getTenantContext()));
		}

		// JWT response, if configured or requested
		if (config.alwaysRespondWithJWT || JWTResponseUtils.matchesAcceptHeader(JWTResponseUtils.CONTENT_TYPE, httpRequest)) {

			return JWTResponseUtils.toHTTPResponseWithJWT(
				ctx.getIssuer(),
				new Audience(ctx.getClientID()),
				successResponse,
				config.jwtType,
				new ConfiguredJWTSigner(ctx.getTenantContext()));
		}

		// Default, plain JSON response
		return successResponse.toHTTPResponse();
	}


	/**
	 * Processes the specified token introspection request.
	 *
	 * @param introspectionRequest The token introspection request.
	 *                             Must not be {@code null}.
	 * @param revoke               If {@code true} the token must be
	 *                             revoked after successful inspection.
	 * @param ctx                  The processing context. Must not be
	 *                             {@code null}.
	 *
	 * @return The token introspection success response.
	 */
	public TokenIntrospectionSuccessResponse process(final TokenIntrospectionRequest introspectionRequest,
							 final boolean revoke,
							 final Context ctx) {

		Audience expectedAudience;
		if (ctx.getClientID() != null) {
			expectedAudience = new Audience(ctx.getClientID());
		} else {
			expectedAudience = null;
		}

		AccessTokenAuthorization tokenAuthz = getAuthorizationStore().inspect(new TypelessAccessToken(introspectionRequest.getToken().getValue()), revoke, expectedAudience, ctx.getTenantContext());

		// A token issued for another tenant's issuer is reported as inactive, so one tenant cannot
		// introspect another tenant's tokens; tokens with no recorded issuer skip this check.
		if (tokenAuthz != null && tokenAuthz.getIssuer() != null) {
			// Check if the query is for the same tenant issuer
			if (! ctx.getTenantContext().getIssuer().equals(tokenAuthz.getIssuer())) {
				tokenAuthz = null;
			}
		}

		// When the token carries an audience list, the caller must appear in it or the token is
		// reported as inactive. With client-token authorisation the context client ID comes from
		// the bearer token's client, not from a registered client lookup.
		if (tokenAuthz != null && tokenAuthz.getAudienceList() != null) {
			Audience caller = new Audience(ctx.getClientID());
			if (! tokenAuthz.getAudienceList().contains(caller)) {
				// Client not listed in the access token audience list
				tokenAuthz = null;
			}
			// Pruning replaces the audience list with just the caller, so other audiences of the
			// token are not disclosed; it runs only if the caller passed the membership check
			// above.
			if (tokenAuthz != null && TokenEndpointConfiguration.from(ctx.getTenantContext()).introspection.pruneAudience) {
				// The caller must be the only audience in the
				// processed response
				tokenAuthz = new MutableAccessTokenAuthorization(tokenAuthz).withAudienceList(List.of(caller));
			}
		}

		if (tokenAuthz != null) {
			ctx.setClaimsData(tokenAuthz.getClaimsData());
			meters.activeTokens.mark();
		} else {
			meters.inactiveTokens.mark();
		}

		// The session is bound lazily through a supplier, so the session store is read only if the
		// composer asks for it; the last-used time is left unchanged so that introspection does
		// not count as session activity.
		if (tokenAuthz != null && tokenAuthz.getSubjectSessionKey() != null) {
			// Bind the subject session
			AccessTokenAuthorization finalTokenAuthz = tokenAuthz;
			final boolean skipLastUsedUpdate = true;
			ctx.setSessionSupplier(() -> SPIConverters.toSPISubjectSession(
				sessionStore.get(new Base64URL(finalTokenAuthz.getSubjectSessionKey()), skipLastUsedUpdate, ctx.getTenantContext()
			)));
		}

		// The composer receives null for an inactive token and must then produce an inactive
		// response.
		TokenIntrospectionSuccessResponse successResponse = responseComposer.compose(tokenAuthz, ctx);

		// Correct the token type to match the confirmation (bearer / DPoP)
		successResponse = correctAccessTokenTypeIfNecessary(successResponse);

		return successResponse;
	}


	/**
	 * Makes the token type agree with the JWK thumbprint confirmation: a cnf thumbprint means
	 * DPoP, none means Bearer. Responses already consistent are returned as they are, so the
	 * builder copy is made only for a mismatch, e.g. a Bearer type with a thumbprint present
	 * becomes DPoP.
	 */
	private static TokenIntrospectionSuccessResponse correctAccessTokenTypeIfNecessary(final TokenIntrospectionSuccessResponse response) {

		// An inactive token response must carry nothing but "active"
		if (! response.isActive()) {
			return response;
		}
		if (AccessTokenType.BEARER.equals(response.getTokenType()) && response.getJWKThumbprintConfirmation() == null) {
			return response;
		}
		if (AccessTokenType.DPOP.equals(response.getTokenType()) && response.getJWKThumbprintConfirmation() != null) {
			return response;
		}

		AccessTokenType type = response.getJWKThumbprintConfirmation() == null ? AccessTokenType.BEARER : AccessTokenType.DPOP;

		return new TokenIntrospectionSuccessResponse.Builder(response).tokenType(type).build();
	}


	/**
	 * Releases the composer; any exception it throws is rethrown wrapped in a ProviderException.
	 */
	public void shutdown() {

		try {
			responseComposer.shutdown();
		} catch (Exception e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
}
