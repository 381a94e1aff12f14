package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.idtoken.SessionIDGenerator;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandlerContext;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.TokenIntrospection;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.sso.NativeClientGroupSSOTokenExchangeAuthorization;
import com.nimbusds.openid.connect.provider.sso.NativeClientGroupSSOTokenExchangeGrantHandler;
import com.nimbusds.openid.connect.provider.sso.NativeClientGroupSSOUtils;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateBindingValidator;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Delegating token exchange grant handler. See the {@link #process process}
 * method.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>OAuth 2.0 Token Exchange (RFC 8693)</li>
 * </ul>
 */
@ThreadSafe
public class DelegatingTokenExchangeGrantHandler extends DelegatingGrantHandler<TokenExchangeGrant> {


	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientReg;
	

	/**
	 * The SPI handler for token exchange grants, {@code null} if not
	 * available.
	 */
	private final @Nullable TokenExchangeGrantHandler tokenExchangeGrantHandler;


	/**
	 * The SPI handler for SSO token exchange grants.
	 */
	private final NativeClientGroupSSOTokenExchangeGrantHandler ssoTokenExchangeGrantHandler;


	/**
	 * Cached result of the subject token inspection as access token.
	 */
	record AccessTokenIntrospectionResult(@Nullable AccessTokenAuthorization accessTokenAuthorization) {}


	/**
	 * Creates a new delegating token exchange grant handler.
	 *
	 * @param clientReg               The client registry. Must not be
	 *                                {@code null}.
	 * @param authzStore              The authorisation store. Must not be
	 *                                {@code null}.
	 * @param idTokenFactory          The ID token factory. Must not be
	 *                                {@code null}.
	 * @param tokenExchangeGrantHandler The SPI handler for token exchange
	 *                                  grants, {@code null} if not
	 *                                  available.
	 * @param ssoTokenExchangeGrantHandler    The SPI handler for SSO
	 *                                        token exchange grants.
	 */
	public DelegatingTokenExchangeGrantHandler(final ReadOnlyClientRegistry clientReg,
						   final AuthorizationStore authzStore,
						   final IDTokenFactory idTokenFactory,
						   final @Nullable TokenExchangeGrantHandler tokenExchangeGrantHandler,
						   final NativeClientGroupSSOTokenExchangeGrantHandler ssoTokenExchangeGrantHandler) {
		
		// Only the generic handler goes to the superclass, so isAvailable() reflects that handler
		// alone. The SSO handler is required and is always consulted first.
		super(authzStore, idTokenFactory, tokenExchangeGrantHandler);
		this.clientReg = Objects.requireNonNull(clientReg);
		this.tokenExchangeGrantHandler = tokenExchangeGrantHandler;
		this.ssoTokenExchangeGrantHandler = Objects.requireNonNull(ssoTokenExchangeGrantHandler);
	}


	/**
	 * Processes a token exchange grant.
	 *
	 * @param grant              The grant to process. Must not be
	 *                           {@code null}.
	 * @param tokenRequestParams The extracted token request parameters.
	 *                           Must not be {@code null}.
	 * @param clientDetails      The client details. Must be authenticated.
	 *                           Must not be {@code null}.
	 * @param requestCtx         The request context. Must not be
	 *                           {@code null}.
	 *
	 * @return The access token response on success, or a specific
	 * error response on failure.
	 */
	@Override
	public TokenResponse process(final TokenExchangeGrant grant,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {

		// SSO handler takes precedence over generic
		TokenExchangeAuthorization authzResponse;
		Base64URL sidKey = null;
		DeviceSecret deviceSecret = null;
		try {
			// A null result means the SSO handler does not apply to this grant, and processing
			// falls through to the generic handler.
			authzResponse = ssoTokenExchangeGrantHandler.handle(grant, tokenRequestParams, clientDetails, requestCtx);
			if (authzResponse != null) {
				// The cast relies on the SSO handler returning only its own authorization type
				// whenever the result is non-null.
				var ssoAuthzResponse = (NativeClientGroupSSOTokenExchangeAuthorization)authzResponse;
				sidKey = ssoAuthzResponse.getSIDKey();
				deviceSecret = ssoAuthzResponse.getDeviceSecret();
			}
		} catch (GeneralException e) {
			return toTokenResponse(e);
		}
			
		if (authzResponse == null) {
			// The availability check is deferred until here, so SSO exchanges still succeed when
			// no generic handler is configured.
			if (! isAvailable()) {
				return createTokenErrorResponseForUnavailable(GrantType.TOKEN_EXCHANGE);
			}
			try {
				authzResponse = processGeneric(grant, tokenRequestParams, clientDetails, requestCtx);
			} catch (GeneralException e) {
				return toTokenResponse(e);
			}
		}
		final Authorization authz = createAuthorization(requestCtx.getIssuer(),
								clientDetails.getInfo().getID(),
								authzResponse,
								sidKey);

		// Tokens are bound to the client certificate and the JWK thumbprint confirmation when
		// present. The third argument is true for every client type other than CONFIDENTIAL.
		final Tokens tokenPair = getAuthorizationStore().putAndGetTokens(
			authz,
			new TokenBinding(
				requestCtx.getClientX509CertificateConfirmation(),
				requestCtx.getVerifiedJWKThumbprintConfirmation(),
				! ClientType.CONFIDENTIAL.equals(clientDetails.getType())
			),
			new TokenEncoderSPIContext(clientDetails.getInfo(), getAdvancedClaimsSource()),
			requestCtx);
		
		// These effectively final copies let the ID token customiser lambda capture values that
		// were assigned inside the try block.
		Base64URL finalSIDKey = sidKey;
		DeviceSecret finalDeviceSecret = deviceSecret;
		final JWT idToken = createIDToken(clientDetails.getInfo(), authzResponse, (IDTokenClaimsSet idTokenClaimsSet) -> {
			// A session ID and a device secret hash are added only for SSO exchanges. Generic
			// exchanges leave both unset.
			if (finalSIDKey != null) {
				idTokenClaimsSet.setSessionID(SessionIDGenerator.generate(clientDetails.getInfo().getID(), finalSIDKey));
			}
			if (finalDeviceSecret != null) {
				idTokenClaimsSet.setDeviceSecretHash(NativeClientGroupSSOUtils.computeDeviceSecretHash(finalDeviceSecret));
			}
		}, requestCtx);
		
		return toTokenResponse(tokenPair, idToken);
	}


	private TokenExchangeAuthorization processGeneric(final TokenExchangeGrant grant,
							  final ExtractedTokenRequestParameters tokenRequestParams,
							  final ClientDetails clientDetails,
							  final RequestContext requestCtx)
		throws GeneralException {

		final boolean confidentialClient;
		if (clientDetails.getType().equals(ClientType.CONFIDENTIAL)) {
			confidentialClient = true;
		} else {
			confidentialClient = false;
		}

		final TokenIntrospection tokenIntrospection = new TokenIntrospection() {

			// Caches the first inspection, including a null result, so the authorization store is
			// queried at most once per request. A null field means not inspected yet, which is not
			// the same as a cached null authorization.
			private AccessTokenIntrospectionResult result = null;

			private @Nullable AccessTokenAuthorization inspectAccessToken() {
				// Subject tokens whose type is neither access token nor JWT are never looked up as
				// access tokens.
				if (! impliesAccessToken(grant.getSubjectTokenType())) {
					// Skip
					return null;
				}

				final AccessTokenAuthorization tokenAuthz = getAuthorizationStore().inspect(
					new TypelessAccessToken(grant.getSubjectToken().getValue()),
					false,
					null,
					requestCtx);

				if (tokenAuthz == null) {
					return null;
				}

				// Check that the requesting client is the one
				// that owns the inspected token
				if (! clientDetails.getInfo().getID().equals(tokenAuthz.getClientID())) {
					ProviderLoggers.TOKEN.warn("[OP6216]{} Invalid token exchange subject_token (as access token): Client ID mismatch: requesting client_id={} token client_id={}",
						LogUtils.log(requestCtx),
						clientDetails.getInfo().getID(),
						tokenAuthz.getClientID());
					return null;
				}

				// Check client certificate binding if set
				if (! ClientX509CertificateBindingValidator.isValid(tokenAuthz, requestCtx.getClientX509CertificateConfirmation(), ProviderLoggers.TOKEN)) {
					return null;
				}

				return tokenAuthz;
			}

			public @Nullable AccessTokenAuthorization getAccessTokenAuthorization() {

				if (result != null) {
					return result.accessTokenAuthorization();
				}

				result = new AccessTokenIntrospectionResult(inspectAccessToken());

				return result.accessTokenAuthorization();
			}

			@Override
			public @Nullable OIDCClientMetadata getOIDCClientMetadata() {
				// This returns the metadata of the client that owns the subject token. Because of
				// the ownership check, that is the same client as the requester.
				final AccessTokenAuthorization tokenAuthz = getAccessTokenAuthorization();
				if (tokenAuthz == null) {
					return null;
				}
				final ClientID clientID = tokenAuthz.getClientID();
				if (clientID == null) {
					return null;
				}
				final OIDCClientInformation clientInfo = clientReg.getClient(clientID, requestCtx);
				if (clientInfo == null) {
					return null;
				}
				return clientInfo.getOIDCMetadata();
			}
		};

		// processGeneric is called only after the isAvailable() check in process, so the handler
		// is non-null here.
		assert tokenExchangeGrantHandler != null; // ensured by isAvailable
		assert clientDetails.getInfo() != null;

		return tokenExchangeGrantHandler.processGrant(
			grant,
			tokenRequestParams,
			clientDetails.getInfo().getID(),
			confidentialClient,
			clientDetails.getInfo().getOIDCMetadata(),
			tokenIntrospection,
			() -> new ConfiguredJWTSigner(requestCtx),
			new GrantHandlerContext() {
				@Override
				public Set<String> resolveClaimNames(final @Nullable Scope scope) {
					return OIDCScopeValue.resolveClaimNames(scope, CustomClaimsMap.from(requestCtx).map());
				}
				@Override
				public Issuer getIssuer() {
					return requestCtx.getIssuer();
				}
			});
	}


	/**
	 * Creates an authorisation for the specified token exchange handler
	 * response.
	 *
	 * @param issuer          The OpenID Provider issuer. Must not be
	 *                        {@code null}.
	 * @param clientID        The client ID. Must not be {@code null}.
	 * @param handlerResponse The token exchange handler response. Must not
	 *                        be {@code null}.
	 * @param sidKey          The subject session ID key, {@code null} if
	 *                        none.
	 * @return The authorisation.
	 */
	Authorization createAuthorization(final Issuer issuer,
					  final ClientID clientID,
					  final TokenExchangeAuthorization handlerResponse,
					  final @Nullable Base64URL sidKey) {

		var authz = createAuthorization(issuer, clientID, handlerResponse);
		// These settings are copied from the handler response. sidKey is null for generic
		// exchanges, which leaves the subject session key unset.
		authz.setLongLived(handlerResponse.isLongLived());
		authz.setIssuesRefreshToken(handlerResponse.getRefreshTokenSpec().issue());
		authz.setRefreshTokenLifetime(handlerResponse.getRefreshTokenSpec().getLifetime());
		authz.setRotatesRefreshToken(handlerResponse.getRefreshTokenSpec().getRotate());
		authz.setSubjectSIDKey(sidKey);
		return authz;
	}


	/**
	 * A JWT subject token type is also tried as an access token, since self-contained access
	 * tokens are JWTs.
	 */
	static boolean impliesAccessToken(final TokenTypeURI tokenTypeURI) {
		return TokenTypeURI.ACCESS_TOKEN.equals(tokenTypeURI) || TokenTypeURI.JWT.equals(tokenTypeURI);
	}
}
