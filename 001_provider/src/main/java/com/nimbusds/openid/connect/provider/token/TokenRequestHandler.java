package com.nimbusds.openid.connect.provider.token;

import com.codahale.metrics.Timer;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.authzstore.codecs.DefaultClaimNamesCompressor;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.JWTBearerGrant;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.nimbusds.oauth2.sdk.SAML2BearerGrant;
import com.nimbusds.oauth2.sdk.SerializeException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.ciba.CIBAGrant;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPIssuer;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProofUse;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPTokenRequestVerifier;
import com.nimbusds.oauth2.sdk.dpop.verifiers.InvalidDPoPProofException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.rar.AuthorizationDetail;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.SanitizedInvalidClientException;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.openid.connect.provider.dpop.DPoPConfiguration;
import com.nimbusds.openid.connect.provider.dpop.DPoPMeters;
import com.nimbusds.openid.connect.provider.dpop.DPoPUtils;
import com.nimbusds.openid.connect.provider.endpoints.DefaultEndpointResolver;
import com.nimbusds.openid.connect.provider.endpoints.TokenEndpointResolver;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.rar.RARConfiguration;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEventListener;
import com.nimbusds.openid.connect.provider.spi.grants.ClientCredentialsGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.PasswordGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.SelfIssuedJWTGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.SelfIssuedSAML2GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartyJWTGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartySAML2GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeGrantHandler;
import com.nimbusds.openid.connect.provider.spi.tokens.ClaimNamesCompressor;
import com.nimbusds.openid.connect.provider.spi.tokens.response.CustomTokenResponseComposer;
import com.nimbusds.openid.connect.provider.spi.tokens.response.TokenResponseContext;
import com.nimbusds.openid.connect.provider.sso.NativeClientGroupSSOTokenExchangeGrantHandler;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.provider.token.client.TokenEndpointClientResolver;
import com.nimbusds.openid.connect.provider.token.grants.CIBAGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.CodeGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingClientCredentialsGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingJWTGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingPasswordGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingSAML2GrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingTokenExchangeGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.RefreshTokenGrantHandler;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token request handler.
 */
@ThreadSafe
public class TokenRequestHandler {

	
	/**
	 * The request context resolver.
	 */
	private final RequestContextResolver requestContextResolver;


	/**
	 * The client resolver.
	 */
	private final TokenEndpointClientResolver clientResolver;


	/**
	 * The OpenID Provider TLS configuration.
	 */
	private final TLSConfiguration tlsConfig;


	/**
	 * The ID Token common claims source (for customising the optional
	 * custom token response). Initialised from the ID token factory.
	 */
	private final CommonClaimsSource claimsSource;
	

	/**
	 * The authorisation code grant handler.
	 */
	private final CodeGrantHandler codeGrantHandler;


	/**
	 * The refresh token grant handler.
	 */
	private final RefreshTokenGrantHandler refreshTokenGrantHandler;


	/**
	 * The resource owner password credentials grant handler.
	 */
	private final @Nullable DelegatingPasswordGrantHandler delegatingPasswordGrantHandler;


	/**
	 * The client credentials grant handler.
	 */
	private final @Nullable DelegatingClientCredentialsGrantHandler delegatingClientGrantHandler;
	
	
	/**
	 * The JWT bearer grant handler.
	 */
	private final @Nullable DelegatingJWTGrantHandler delegatingJWTGrantHandler;


	/**
	 * The SAML 2.0 assertion grant handler.
	 */
	private final @Nullable DelegatingSAML2GrantHandler delegatingSAML2GrantHandler;


	/**
	 * The token exchange grant handler.
	 */
	private final @Nullable DelegatingTokenExchangeGrantHandler delegatingTokenExchangeGrantHandler;


	/**
	 * The single use checker for DPoP proof JWT reuse prevention.
	 */
	private final @Nullable SingleUseChecker<DPoPProofUse> dPoPSingleUserChecker;


	/**
	 * The custom token response composer. May be {@code null} if not used.
	 */
	private final @Nullable CustomTokenResponseComposer customTokenResponseComposer;


	/**
	 * The CIBA handler.
	 */
	private final CIBAGrantHandler cibaGrantHandler;


	/**
	 * Token endpoint meters.
	 */
	private final TokenEndpointMeters meters = new TokenEndpointMeters();


	/**
	 * DPoP meters.
	 */
	private final DPoPMeters dPoPMeters;


	/**
	 * Creates a new token request handler.
	 *
	 * @param tokenEndpointResolver    The token endpoint resolver.
	 *                                 Must not be {@code null}.
	 * @param clientAuthenticator      The client authenticator. Must not
	 *                                 be {@code null}.
	 * @param tlsConfig                The TLS configuration. Must not be
	 *                                 {@code null}.
	 * @param tenantResolver           The tenant resolver. Must not be
	 *                                 {@code null}.
	 * @param clientReg                The OIDC client information
	 *                                 registry. Must not be {@code null}.
	 * @param idTokenFactory           The ID token factory. Must not be
	 *                                 {@code null}.
	 * @param authzStore               The authorisation store. Must not
	 *                                 be {@code null}.
	 * @param sessionStore             The subject session store. Must
	 *                                 not be {@code null}.
	 * @param dPoPSingleUserChecker    The DPoP proof single use checker.
	 *                                 Must not be {@code null}.
	 * @param passwordGrantHandler     The resource owner password
	 *                                 credentials grant handler, possibly
	 *                                 {@code null} if not configured.
	 * @param clientGrantHandler       The client credentials grant
	 *                                 handler, possibly {@code null} if
	 *                                 not configured.
	 * @param selfIssuedJWTGrantHandler The self-issued JWT grant handler,
	 *                                  possibly {@code null} if not
	 *                                  configured.
	 * @param thirdPartyJWTGrantHandler The third-party JWT grant handler,
	 *                                  possibly {@code null} if not
	 *                                  configured.
	 * @param selfIssuedSAML2GrantHandler The self-issued SAML 2.0
	 *                                    assertion grant handler,
	 *                                    possibly {@code null} if not
	 *                                    configured.
	 * @param thirdPartySAML2GrantHandler The third-party SAML 2.0
	 *                                    assertion grant handler,
	 *                                    possibly {@code null} if not
	 *                                    configured.
	 * @param tokenExchangeGrantHandler The token exchange grant handler,
	 *                                  possibly {@code null} if not
	 *                                  configured.
	 * @param spiInitContext            SPI initialisation context. Must
	 *                                  not be {@code null}.
	 * @param subjectAuthAndConsentEventListener  Optional listener for
	 *                                            subject authentication
	 *                                            and consent events. May
	 *                                            be {@code null}.
	 */
	public TokenRequestHandler(final TokenEndpointResolver tokenEndpointResolver,
				   final ClientAuthenticator clientAuthenticator,
				   final TLSConfiguration tlsConfig,
				   final TenantResolver tenantResolver,
				   final ExtendedReadOnlyClientRegistry clientReg,
				   final IDTokenFactory idTokenFactory,
				   final AuthorizationStore authzStore,
				   final SubjectSessionStore sessionStore,
				   final SingleUseChecker<DPoPProofUse> dPoPSingleUserChecker,
				   @Nullable final PasswordGrantHandler passwordGrantHandler,
				   @Nullable final ClientCredentialsGrantHandler clientGrantHandler,
				   @Nullable final SelfIssuedJWTGrantHandler selfIssuedJWTGrantHandler,
				   @Nullable final ThirdPartyJWTGrantHandler thirdPartyJWTGrantHandler,
				   @Nullable final SelfIssuedSAML2GrantHandler selfIssuedSAML2GrantHandler,
				   @Nullable final ThirdPartySAML2GrantHandler thirdPartySAML2GrantHandler,
				   @Nullable final TokenExchangeGrantHandler tokenExchangeGrantHandler,
				   final SPIInitContext spiInitContext,
				   @Nullable final SubjectAuthAndConsentEventListener subjectAuthAndConsentEventListener) {

		this.tlsConfig = Objects.requireNonNull(tlsConfig);

		requestContextResolver = new RequestContextResolver(tenantResolver);

		clientResolver = new TokenEndpointClientResolver(clientReg, clientAuthenticator);

		// The claims source is taken once from the ID token factory and is handed to the token
		// response customiser.
		claimsSource = idTokenFactory.getAdvancedClaimsSource();

		// The DPoP single use checker is shared by all requests, so that a proof replayed in
		// another request is detected.
		this.dPoPSingleUserChecker = Objects.requireNonNull(dPoPSingleUserChecker);

		codeGrantHandler = new CodeGrantHandler(authzStore, sessionStore, idTokenFactory, subjectAuthAndConsentEventListener);
		
		refreshTokenGrantHandler = new RefreshTokenGrantHandler(authzStore, sessionStore, idTokenFactory);

		delegatingPasswordGrantHandler = new DelegatingPasswordGrantHandler(authzStore, idTokenFactory, passwordGrantHandler);

		delegatingClientGrantHandler = new DelegatingClientCredentialsGrantHandler(authzStore, idTokenFactory, clientGrantHandler);

		delegatingJWTGrantHandler = new DelegatingJWTGrantHandler(
			tokenEndpointResolver,
			clientReg,
			authzStore,
			idTokenFactory,
			selfIssuedJWTGrantHandler,
			thirdPartyJWTGrantHandler);

		delegatingSAML2GrantHandler = new DelegatingSAML2GrantHandler(
			tokenEndpointResolver,
			clientReg,
			authzStore,
			idTokenFactory,
			selfIssuedSAML2GrantHandler,
			thirdPartySAML2GrantHandler);

		// Token exchange is delegated to the configured SPI handler and to the native client group
		// SSO handler that is built here.
		delegatingTokenExchangeGrantHandler = new DelegatingTokenExchangeGrantHandler(
			clientReg,
			authzStore,
			idTokenFactory,
			tokenExchangeGrantHandler,
			new NativeClientGroupSSOTokenExchangeGrantHandler(
				NativeClientGroupSSOTokenExchangeGrantHandler.loadSPI(spiInitContext),
				sessionStore,
				idTokenFactory
			)
		);

		cibaGrantHandler = new CIBAGrantHandler(
			authzStore,
			sessionStore,
			idTokenFactory,
			subjectAuthAndConsentEventListener);
		
		// At most one enabled composer is loaded. The field is null when none is configured.
		customTokenResponseComposer = ExtendedServiceLoaderUtility.loadSingleEnabled(CustomTokenResponseComposer.class, spiInitContext, "OP6218");

		dPoPMeters = new DPoPMeters(MonitorRegistries.getMetricRegistry());
	}


	/**
	 * Returns the OpenID Provider TLS configuration.
	 *
	 * @return The TLS configuration.
	 */
	public TLSConfiguration getTLSConfiguration() {

		return tlsConfig;
	}


	/**
	 * Returns the grant handler SPIs of the password, client credentials,
	 * JWT bearer and SAML 2.0 bearer grant handlers.
	 *
	 * @return The grant handler SPIs, as an unmodifiable set.
	 */
	public Set<GrantHandler> getGrantHandlerSPIs() {

		// A LinkedHashSet keeps insertion order and drops a handler returned by more than one
		// delegating handler.
		final Set<GrantHandler> handlers = new LinkedHashSet<>();
		
		// The token exchange and built-in code, refresh and CIBA handlers are not included in the
		// returned set.
		handlers.addAll(delegatingPasswordGrantHandler.getGrantHandlerSPIs());
		handlers.addAll(delegatingClientGrantHandler.getGrantHandlerSPIs());
		handlers.addAll(delegatingJWTGrantHandler.getGrantHandlerSPIs());
		handlers.addAll(delegatingSAML2GrantHandler.getGrantHandlerSPIs());
		
		return Collections.unmodifiableSet(handlers);
	}


	/**
	 * Returns the custom token response customiser SPI.
	 *
	 * @return The custom token response composer SPI, {@code null} if
	 *         not configured.
	 */
	public @Nullable CustomTokenResponseComposer getCustomTokenResponseComposer() {

		return customTokenResponseComposer;
	}


	/**
	 * Returns the token endpoint meters.
	 *
	 * @return The token endpoint meters.
	 */
	public TokenEndpointMeters getMeters() {

		return meters;
	}


	/**
	 * Processes a token request.
	 *
	 * @param httpRequest The HTTP request, with the authorisation grant
	 *                    parameters. Must not be {@code null}.
	 *
	 * @return The HTTP response to return.
	 */
	public HTTPResponse process(final HTTPRequest httpRequest) {

		RequestContext requestCtx;
		try {
			requestCtx = requestContextResolver.resolve(httpRequest);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.TOKEN.error("[OP6200] Invalid token request: {}", e.getMessage());
			meters.invalidRequests.mark();
			// When the tenant cannot be resolved, the exception's own HTTP response is returned,
			// and no token request parsing is attempted.
			return e.toHTTPResponse();
		}
		
		// Parse the token request and client ID, which may also come with
		// the HTTP Basic Authorization header
		final TokenRequest tokenRequest;
		try {
			tokenRequest = TokenRequest.parse(httpRequest);

		} catch (ParseException e) {

			ProviderLoggers.TOKEN.info("[OP6200]{} Invalid token request: {}",
				() -> com.nimbusds.tenants.manager.utils.LogUtils.log(requestCtx),
				e::getMessage);

			ErrorObject errorObject = e.getErrorObject();
			if (errorObject == null) {
				// If the parse exception carries no error object, the request is answered with a
				// generic invalid_request.
				errorObject = OAuth2Error.INVALID_REQUEST;
			}

			meters.invalidRequests.mark();
			return new TokenErrorResponse(errorObject).toHTTPResponse();

		} catch (Exception e) {

			// Internal error while parsing
			ProviderLoggers.TOKEN.error("[OP6208]{} Internal token request parse error: {}",
				() -> com.nimbusds.tenants.manager.utils.LogUtils.log(requestCtx),
				e::getMessage);

			meters.invalidRequests.mark();
			// A parse failure that is not a ParseException is treated as an internal fault and
			// answered with HTTP 500, not with an OAuth error body.
			return new HTTPResponse(HTTPResponse.SC_SERVER_ERROR);
		}


		TokenResponse tokenResponse;

		try {
			tokenResponse = process(tokenRequest, requestCtx);

		} catch (Exception e) {
			
			// The token request has already been parsed at this point, so the error can still be
			// metered and logged against its grant type and client.
			meters.meterError(tokenRequest, OAuth2Error.SERVER_ERROR);

			ClientAuthentication auth = tokenRequest.getClientAuthentication();
			// A public client has no client authentication, so the client ID is taken from the
			// request body and the method is logged as none.
			ClientID clientID = auth != null ? auth.getClientID() : tokenRequest.getClientID();
			ClientAuthenticationMethod authMethod = auth != null ? auth.getMethod() : ClientAuthenticationMethod.NONE;
			GrantType grantType = tokenRequest.getAuthorizationGrant().getType();
			
			ProviderLoggers.TOKEN.error("[OP6205]{} Internal token request handler error: client_id={} auth={} grant={} msg={}", com.nimbusds.tenants.manager.utils.LogUtils.log(requestCtx), LogSanitizer.sanitize(clientID), authMethod, grantType, e.getMessage(), e);

			return new HTTPResponse(HTTPResponse.SC_SERVER_ERROR);
		}

		// Successful and error responses are both metered here. Requests that failed to parse or
		// threw an exception were metered earlier and returned before reaching this line.
		meters.meter(tokenRequest, tokenResponse);

		String wwwAuthHeader = null;

		// Success responses skip this block, so only error responses are logged at this point.
		if (tokenResponse instanceof TokenErrorResponse) {

			TokenErrorResponse errorResponse = (TokenErrorResponse) tokenResponse;

			ErrorObject errorObject = errorResponse.getErrorObject();

			// Only invalid_client responses get the WWW-Authenticate header; other error codes are
			// returned without it.
			if (errorObject != null &&
				errorObject.getCode().equals(OAuth2Error.INVALID_CLIENT.getCode())) {

				// Add a WWW-Authenticate header to invalid client responses
				wwwAuthHeader = "Bearer";
			}

			// The log line is built only when info logging is enabled, which avoids the string
			// work on every error response.
			if (ProviderLoggers.TOKEN.isInfoEnabled()) {

				StringBuilder sb = new StringBuilder("[OP6201]" + com.nimbusds.tenants.manager.utils.LogUtils.log(requestCtx) + " Token error response: ");

				if (Objects.nonNull(errorObject)) {
					sb.append(errorObject.getCode());

					// The invalid_client description is never logged, while the descriptions of
					// other errors are.
					if (errorObject.getDescription() != null &&
						! OAuth2Error.INVALID_CLIENT.equals(errorObject)) {
						// Append description, but never on invalid client
						sb.append(": ");
						sb.append(errorObject.getDescription());
					}
				} else {
					sb.append("No error code");
				}

				ProviderLoggers.TOKEN.info(sb);
			}
		}

		HTTPResponse httpResponse;

		try {
			httpResponse = tokenResponse.toHTTPResponse();

			if (wwwAuthHeader != null) {
				httpResponse.setWWWAuthenticate(wwwAuthHeader);
			}

		} catch (SerializeException e) {

			// A response that cannot be serialised is metered as a server error, in addition to
			// the metering of the original response above.
			meters.meterError(tokenRequest, OAuth2Error.SERVER_ERROR);

			ProviderLoggers.TOKEN.error("[OP6207]{} {}", com.nimbusds.tenants.manager.utils.LogUtils.log(requestCtx), e.getMessage(), e);
			return new HTTPResponse(HTTPResponse.SC_SERVER_ERROR);
		}

		return httpResponse;
	}


	/**
	 * Runs security measures after a failed client authentication on the
	 * token endpoint.
	 *
	 * @param tokenRequest  The token request. Must not be {@code null}.
	 * @param tenantCtx     The tenant context. Must not be {@code null}.
	 */
	private void runSecurityMeasuresAfterFailedClientAuth(final TokenRequest tokenRequest, final TenantContext tenantCtx) {

		if (tokenRequest.getAuthorizationGrant() instanceof AuthorizationCodeGrant) {

			// Revoke the auth code
			AuthorizationCodeGrant codeGrant = (AuthorizationCodeGrant)tokenRequest.getAuthorizationGrant();

			boolean codeFound = codeGrantHandler.revokeAuthorizationCode(codeGrant, tenantCtx);

			ProviderLoggers.TOKEN.info("[OP6216]{} Revoking code after failed client authentication: code_found={}", com.nimbusds.tenants.manager.utils.LogUtils.log(tenantCtx), codeFound);
		}
	}


	/**
	 * Applies the optional custom token response customiser to the
	 * specified tokens response.
	 *
	 * @param tokenResponse     The token response.
	 * @param clientInfo        The OIDC client information, {@code null}
	 *                          if not available.
	 * @param tenantCtx         The tenant context. Must not be
	 *                          {@code null}.
	 *
	 * @return The composed token response, or the same, unmodified token
	 *         response instance if no customiser is enabled.
	 */
	protected TokenResponse applyCustomizer(
			final TokenResponse tokenResponse,
			final OIDCClientInformation clientInfo,
			final TenantContext tenantCtx) {

		// Without an enabled composer, the response instance is returned unchanged.
		if (customTokenResponseComposer == null || ! customTokenResponseComposer.isEnabled()) {
			// Nothing to do
			return tokenResponse;
		}

		// The authorisation data remains null for error responses, so the customiser sees null
		// from getAuthorizationData.
		final AtomicReference<JSONObject> authzData = new AtomicReference<>();

		if (tokenResponse.indicatesSuccess()) {

			final AccessTokenResponse successResponse = tokenResponse.toSuccessResponse();
			// A successful response is expected to carry base authorisation metadata attached to
			// its tokens.
			final ReadOnlyBaseAuthorization baseAuthz = TokensMetadata.getBaseAuthorization(successResponse.getTokens());
			authzData.set(baseAuthz.getData());
		}

		return customTokenResponseComposer.compose(tokenResponse, new TokenResponseContext() {

			@Override
			public OIDCClientInformation getOIDCClientInformation() {
				return clientInfo;
			}

			@Override
			public JSONObject getAuthorizationData() {
				return authzData.get();
			}

			@Override
			public CommonClaimsSource getCommonClaimsSource() {
				return claimsSource;
			}

			@Override
			public ClaimNamesCompressor getClaimNamesCompressor() {
				// The compressor and signer are created on each call for the request's tenant.
				return DefaultClaimNamesCompressor.from(tenantCtx);
			}

			@Override
			public JWTSigner getJWTSigner() {
				return new ConfiguredJWTSigner(tenantCtx);
			}

			@Override
			public Issuer getIssuer() {
				return tenantCtx.getIssuer();
			}
		});
	}


	/**
	 * Processes a token request.
	 *
	 * @param tokenRequest The token request with the grant parameters.
	 *                     Must not be {@code null}.
	 * @param requestCtx   The request context. Must not be {@code null}.
	 *
	 * @return The token response.
	 */
	public TokenResponse process(final TokenRequest tokenRequest, final RequestContext requestCtx) {

		final ClientDetails clientDetails;

		try {
			// Resolve the client
			clientDetails = clientResolver.resolve(tokenRequest, requestCtx);

			// A missing client certificate here is reported as invalid_client and lands in the
			// catch below, so it also triggers the code revocation, the same as a failed
			// authentication.
			if (TokenEndpointConfiguration.from(requestCtx).requireClientX509Cert && requestCtx.getClientX509CertificateConfirmation() == null) {
				ProviderLoggers.TOKEN.info("[OP6217]{} Invalid client: Client certificate required for all clients: client_auth_id={}",
					() -> com.nimbusds.tenants.manager.utils.LogUtils.log(requestCtx),
					clientDetails.getClientAuthenticationID()::getValue);
				throw new SanitizedInvalidClientException(clientDetails.getClientAuthenticationID());
			}

		} catch (SanitizedInvalidClientException e) {

			// A failed client authentication revokes a presented authorization code, so that the
			// code cannot be retried by another caller after one failed attempt.
			runSecurityMeasuresAfterFailedClientAuth(tokenRequest, requestCtx);

			// No client information is passed to the customiser here, because the client was never
			// successfully resolved.
			return applyCustomizer(new TokenErrorResponse(e.getErrorObject()),
				null,
				requestCtx);
		}

		//
		// ===================================
		//
		// OAuth 2.0 Mutual-TLS Client Authentication and Certificate Bound Access Tokens
		//
		// ===================================
		//
		if (requestCtx.getClientX509CertificateConfirmation() == null &&
			clientDetails.getInfo() != null &&
			clientDetails.getInfo().getMetadata().getTLSClientCertificateBoundAccessTokens()) {

			ProviderLoggers.TOKEN.info("[OP6209]{} Invalid client: Client certificate required for bound tokens: client_id={} client_auth_id={}",
					() -> com.nimbusds.tenants.manager.utils.LogUtils.log(requestCtx),
					() -> LogSanitizer.sanitize(clientDetails.getInfo().getID()),
					clientDetails.getClientAuthenticationID()::getValue);

			ErrorObject errorObject = OAuth2Error.INVALID_CLIENT.setDescription("Client X.509 certificate required for access token binding");

			return applyCustomizer(new TokenErrorResponse(errorObject), clientDetails.getInfo(), requestCtx);
		}

		//
		// ===================================
		//
		// OAuth 2.0 Demonstrating Proof-of-Possession at the Application Layer (DPoP)
		//
		// ===================================
		//
		final SignedJWT dPoP;

		try {
			// A malformed DPoP header is rejected with invalid_dpop_proof. A missing header yields
			// null and is checked against the client's DPoP metadata below.
			dPoP = requestCtx.getHTTPRequest().getPoPWithException();
		} catch (ParseException e) {
			ErrorObject errorObject = OAuth2Error.INVALID_DPOP_PROOF.setDescription("Invalid JWT");
			return applyCustomizer(new TokenErrorResponse(errorObject), clientDetails.getInfo(), requestCtx);
		}

		// A client registered for DPoP-bound tokens must send a proof. Clients without this
		// setting may still send one, and it is then verified.
		if (dPoP == null &&
			clientDetails.getInfo() != null &&
			clientDetails.getInfo().getMetadata().getDPoPBoundAccessTokens()) {

			ProviderLoggers.TOKEN.info("[OP6219]{} Invalid client: DPoP required: client_id={} client_auth_id={}",
					() -> com.nimbusds.tenants.manager.utils.LogUtils.log(requestCtx),
					() -> LogSanitizer.sanitize(clientDetails.getInfo().getID()),
					clientDetails.getClientAuthenticationID()::getValue);

			ErrorObject errorObject = OAuth2Error.INVALID_CLIENT.setDescription("DPoP proof JWT required");
			return applyCustomizer(new TokenErrorResponse(errorObject), clientDetails.getInfo(), requestCtx);
		}

		if (dPoP != null) {

			DPoPTokenRequestVerifier verifier = new DPoPTokenRequestVerifier(
				ProviderSpec.DPOP_JWS_ALGS,
				new DefaultEndpointResolver().resolveTokenEndpointURI(requestCtx.getIssuer()),
				DPoPConfiguration.from(requestCtx).proofMaxClockSkew,
				DPoPConfiguration.from(requestCtx).proofMaxAge,
				dPoPSingleUserChecker);

			// A client with no registered information gets a new ClientID for the DPoP issuer
			// context.
			final ClientID dPoPClientID = clientDetails.getInfo() != null ? clientDetails.getInfo().getID() : new ClientID();

			DPoPIssuer dPoPIssuer = DPoPUtils.createTenantAwareDPoPIssuer(dPoPClientID, requestCtx.getTenantID());

			// The proof's issue time is metered against the configured clock skew and maximum age
			// before verification, so rejected proofs are counted as well.
			dPoPMeters.meterIAT(dPoP, DPoPConfiguration.from(requestCtx).proofMaxClockSkew, DPoPConfiguration.from(requestCtx).proofMaxAge, Instant.now());

			try {
				// On success, the JWK thumbprint is stored in the request context, so that the
				// grant handlers further down can bind the issued tokens to the DPoP key.
				requestCtx.setVerifiedJWKThumbprintConfirmation(verifier.verify(dPoPIssuer, dPoP, null /* no DPoP-bound access token */));
			} catch (InvalidDPoPProofException e) {

				dPoPMeters.meterRejectedReplay(e);

				ErrorObject errorObject = OAuth2Error.INVALID_DPOP_PROOF;
				// The exception message is used as the error description only if it is a legal
				// OAuth error description.
				if (ErrorObject.isLegal(e.getMessage())) {
					errorObject = errorObject.setDescription(e.getMessage());
				}
				return applyCustomizer(new TokenErrorResponse(errorObject), clientDetails.getInfo(), requestCtx);
			} catch (JOSEException e) {
				// Internal error, provider problem
				throw new ProviderException(e.getMessage(), e);
			}
		}

		final AuthorizationGrant grant = tokenRequest.getAuthorizationGrant();
		
		// A client type that is not accepted for the grant type gets the same sanitised
		// invalid_client error as a failed authentication, but no code is revoked here.
		if (! TokenEndpointPolicy.isAcceptedClientType(clientDetails.getType(), grant.getType())) {
			// Client type not accepted for the grant type
			return applyCustomizer(new TokenErrorResponse(new SanitizedInvalidClientException(clientDetails.getClientAuthenticationID()).getErrorObject()), clientDetails.getInfo(), requestCtx);
		}

		if (! TokenEndpointPolicy.isAuthorizedClient(grant.getType(), clientDetails.getInfo())) {
			// Client not registered for the grant type
			return applyCustomizer(new TokenErrorResponse(OAuth2Error.UNAUTHORIZED_CLIENT.setDescription("The client is not registered to use grant type " + grant.getType())), clientDetails.getInfo(), requestCtx);
		}

		//
		// ============================================
		//
		// OAuth 2.0 Rich Authorization Requests
		//
		// ============================================
		//
		if (CollectionUtils.isNotEmpty(tokenRequest.getAuthorizationDetails()) &&
			CollectionUtils.isNotEmpty(RARConfiguration.from(requestCtx).supportedTypes)) {

			for (AuthorizationDetail rarDetail: tokenRequest.getAuthorizationDetails()) {

				// The whole request is rejected as soon as any authorization detail has an
				// unsupported type.
				if (! RARConfiguration.from(requestCtx).supportedTypes.contains(rarDetail.getType())) {

					return applyCustomizer(
						new TokenErrorResponse(OAuth2Error.INVALID_AUTHORIZATION_DETAILS.setDescription("Unsupported authorization_details type")),
						clientDetails.getInfo(),
						requestCtx);
				}
			}
		}

		final ExtractedTokenRequestParameters tokenRequestParams = ExtractedTokenRequestParameters.of(tokenRequest);

		TokenResponse response;

		// Each grant type has its own handler and timer, so handler latency is metered per grant
		// type.
		if (grant instanceof AuthorizationCodeGrant) {
			// Authorization code grant
			try (Timer.Context timerCtx = meters.code.handlerTimer.time()) {
				response = codeGrantHandler.process(
						(AuthorizationCodeGrant) grant,
						tokenRequestParams,
						clientDetails,
						requestCtx);
			}

		} else if (grant instanceof RefreshTokenGrant) {
			// Refresh token grant
			try (Timer.Context timerCtx = meters.refreshToken.handlerTimer.time()) {
				response = refreshTokenGrantHandler.process(
						(RefreshTokenGrant) grant,
						tokenRequestParams,
						clientDetails,
						requestCtx);
			}

		} else if (grant instanceof ResourceOwnerPasswordCredentialsGrant) {
			// Password credentials grant
			try (Timer.Context timerCtx = meters.passwordGrant.handlerTimer.time()) {
				response = delegatingPasswordGrantHandler.process(
						(ResourceOwnerPasswordCredentialsGrant) grant,
						tokenRequestParams,
						clientDetails,
						requestCtx);
			}
			
		} else if (grant instanceof ClientCredentialsGrant) {
			// Client credentials grant
			try (Timer.Context timerCtx = meters.clientCredentials.handlerTimer.time()) {
				response = delegatingClientGrantHandler.process(
						(ClientCredentialsGrant) grant,
						tokenRequestParams,
						clientDetails,
						requestCtx);
			}
			
		} else if (grant instanceof JWTBearerGrant) {
			// JWT bearer grant
			try (Timer.Context timerCtx = meters.jwtBearer.handlerTimer.time()) {
				response = delegatingJWTGrantHandler.process(
						(JWTBearerGrant)grant,
						tokenRequestParams,
						clientDetails,
						requestCtx);
			}

		} else if (grant instanceof SAML2BearerGrant) {
			// SAML 2.0 assertion grant
			try (Timer.Context timerCtx = meters.saml2Bearer.handlerTimer.time()) {
				response = delegatingSAML2GrantHandler.process(
						(SAML2BearerGrant)grant,
						tokenRequestParams,
						clientDetails,
						requestCtx);
			}

		} else if (grant instanceof TokenExchangeGrant) {
			// Token exchange grant
			try (Timer.Context timerCtx = meters.tokenExchange.handlerTimer.time()) {
				response = delegatingTokenExchangeGrantHandler.process(
						(TokenExchangeGrant) grant,
						tokenRequestParams,
						clientDetails,
						requestCtx);
			}
		} else if (grant instanceof CIBAGrant) {
			// CIBA grant
			try (Timer.Context timerCtx = meters.ciba.handlerTimer.time()) {
				response = cibaGrantHandler.process(
					(CIBAGrant) grant,
					tokenRequestParams,
					clientDetails,
					requestCtx);
			}
		} else {
			// Unsupported grant type
			response = new TokenErrorResponse(OAuth2Error.UNSUPPORTED_GRANT_TYPE
				.appendDescription(": " + grant.getType().getValue()));
		}


		if (response.indicatesSuccess()) {
			ProviderLoggers.TOKEN.info("[OP6225]{} Success response: client_id={} grant={} tokens={}",
					com.nimbusds.tenants.manager.utils.LogUtils.log(requestCtx),
					clientDetails.getInfo() != null ? clientDetails.getInfo().getID() : null,
					LogUtils.abbreviate(tokenRequest.getAuthorizationGrant().getType()),
					LogUtils.createTokenTypesLogParameter(response.toSuccessResponse()));
		} else {
			ProviderLoggers.TOKEN.info("[OP6226]{} Error response: client_id={} grant={} error={}",
					com.nimbusds.tenants.manager.utils.LogUtils.log(requestCtx),
					clientDetails.getInfo() != null ? clientDetails.getInfo().getID() : null,
					LogUtils.abbreviate(tokenRequest.getAuthorizationGrant().getType()),
					response.toErrorResponse().getErrorObject().getCode());
		}

		// Every response path in this method, successful or not, goes through the optional
		// customiser before it is returned.
		return applyCustomizer(response, clientDetails.getInfo(), requestCtx);
	}
}
