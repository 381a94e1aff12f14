package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.endpoints.TokenEndpointResolver;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.SubjectAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartyAssertionAuthorization;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract delegating assertion grant handler.
 *
 * <p>Enables the development of third-party custom authorisation grant
 * handlers.
 *
 * @param <T> The client grant type. Must extend {@link AuthorizationGrant}.
 */
public abstract class DelegatingAssertionGrantHandler<T extends AuthorizationGrant> extends DelegatingGrantHandler<T> {


	/**
	 * The token endpoint resolver.
	 */
	private final TokenEndpointResolver tokenEndpointResolver;
	
	
	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientReg;


	/**
	 * Creates a new delegating assertion grant handler.
	 *
	 * @param tokenEndpointResolver The token endpoint resolver. Must not
	 *                              be {@code null}.
	 * @param clientReg             The client registry. Must not be
	 *                              {@code null}.
	 * @param authzStore            The authorisation store. Must not be
	 *                              {@code null}.
	 * @param idTokenFactory        The ID token factory, for OIDC
	 *                              clients. Must not be {@code null}.
	 */
	DelegatingAssertionGrantHandler(final TokenEndpointResolver tokenEndpointResolver,
					final ReadOnlyClientRegistry clientReg,
					final AuthorizationStore authzStore,
					final IDTokenFactory idTokenFactory,
					@Nullable final GrantHandler... grantHandlerSPI) {
		// The varargs SPI handlers may be null and are passed up unchecked; only the resolver and
		// registry are required here.
		super(authzStore, idTokenFactory, grantHandlerSPI);
		this.tokenEndpointResolver = Objects.requireNonNull(tokenEndpointResolver);
		this.clientReg = Objects.requireNonNull(clientReg);
	}
	
	
	/**
	 * Returns the token endpoint resolver.
	 *
	 * @return The token endpoint resolver.
	 */
	TokenEndpointResolver getTokenEndpointResolver() {
		return tokenEndpointResolver;
	}


	/**
	 * Returns the underlying client registry.
	 *
	 * @return The client registry.
	 */
	public ReadOnlyClientRegistry getClientRegistry() {
		return clientReg;
	}


	/**
	 * Processes an user authorisation response from the delegated SPI.
	 *
	 * @param clientInfo The client information. Must not be
	 *                   {@code null}.
	 * @param authzResponse The user authorisation response. Must not be
	 *                      {@code null}.
	 * @param requestCtx    The request context. Must not be
	 *                      {@code null}.
	 *
	 * @return The token response.
	 */
	AccessTokenResponse processSPIResponse(final OIDCClientInformation clientInfo,
					       final SubjectAuthorization authzResponse,
					       final RequestContext requestCtx) {
		
		// Make auth-z
		Authorization authz = createAuthorization(requestCtx.getIssuer(), clientInfo.getID(), authzResponse);
		
		// Tokens are stored with the binding flag false, as for a confidential client, whatever
		// the client actually is.
		Tokens tokenPair = getAuthorizationStore().putAndGetTokens(
			authz,
			new TokenBinding(
				requestCtx.getClientX509CertificateConfirmation(),
				requestCtx.getVerifiedJWKThumbprintConfirmation(),
				false // confidential client
			),
			new TokenEncoderSPIContext(clientInfo, getAdvancedClaimsSource()),
			requestCtx
		);
		
		// Compose ID token
		JWT idToken = createIDToken(clientInfo, authzResponse, null, requestCtx);
		
		return toTokenResponse(tokenPair, idToken);
	}


	/**
	 * Processes an user authorisation response from the delegated SPI.
	 *
	 * @param authzResponse The user authorisation response. Must not be
	 *                      {@code null}.
	 * @param requestCtx    The request context. Must not be
	 *                      {@code null}.
	 *
	 * @return The token response.
	 */
	TokenResponse processSPIResponse(final ThirdPartyAssertionAuthorization authzResponse,
				     final RequestContext requestCtx) {
		
		// The client ID comes from the SPI handler, not from the request, so it must be looked up
		// again.
		OIDCClientInformation clientInfo = getClientRegistry().getClient(authzResponse.getClientID(), requestCtx);
		
		// An unknown client here is the SPI handler's error, not the caller's, hence a server
		// error rather than invalid_client.
		if (clientInfo == null) {
			// The client ID is sanitized before logging because its value comes from the SPI
			// handler.
			ProviderLoggers.TOKEN.error("[OP6016]{} Third-party assertion grant handler returned invalid client_id: {}",
				LogUtils.log(requestCtx),
				LogSanitizer.sanitize(authzResponse.getClientID())
			);
			return new TokenErrorResponse(OAuth2Error.SERVER_ERROR);
		}
		
		return processSPIResponse(clientInfo, authzResponse, requestCtx);
	}
}
