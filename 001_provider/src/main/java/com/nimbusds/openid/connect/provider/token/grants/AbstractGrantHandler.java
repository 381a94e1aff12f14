package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract authorisation grant handler.
 */
abstract class AbstractGrantHandler<T extends AuthorizationGrant> {
	
	
	/**
	 * The authorisation store.
	 */
	private final AuthorizationStore authzStore;
	
	
	/**
	 * The ID token factory.
	 */
	private final IDTokenFactory idTokenFactory;


	/**
	 * Creates a new OAuth 2.0 grant handler.
	 *
	 * @param authzStore    The authorisation store. Must not be
	 *                      {@code null}.
	 * @param idTokenFactory The ID token factory. Must not be {@code null}.
	 */
	AbstractGrantHandler(final AuthorizationStore authzStore, final IDTokenFactory idTokenFactory) {
		// These asserts run only with assertions enabled; in normal runs a null is not caught
		// here.
		assert authzStore != null;
		this.authzStore = authzStore;
		assert idTokenFactory != null;
		this.idTokenFactory = idTokenFactory;
	}


	/**
	 * Returns the reference to the OAuth 2.0 authorisation store for
	 * processing 1) retrieving 2) generating new or 3) revoking 
	 * authorisation codes, access tokens, refresh tokens and any
	 * bindings of these to specific OAuth 2.0 clients.
	 *
	 * @return The authorisation store instance.
	 */
	public AuthorizationStore getAuthorizationStore() {
	
		return authzStore;
	}


	/**
	 * Returns the reference to the ID token factory.
	 *
	 * @return The ID token factory.
	 */
	public IDTokenFactory getIDTokenFactory() {

		return idTokenFactory;
	}


	/**
	 * Returns the reference to the advanced claims source for building
	 * ID tokens, access tokens and UserInfo responses.
	 *
	 * @return The advanced claims source.
	 */
	public AdvancedClaimsSource getAdvancedClaimsSource() {

		// The claims source is taken from the ID token factory, so both always use the same
		// source.
		return idTokenFactory.getAdvancedClaimsSource();
	}


	/**
	 * Processes the specified authorisation grant received with a token
	 * request.
	 *
	 * @param grant          The authorisation grant. Must not be
	 *                       {@code null}.
	 * @param tokenRequestParams  The extracted token request parameters.
	 *                       Must not be {@code null}.
	 * @param clientDetails  The OAuth 2.0 client details. Must not be
	 *                       {@code null}.
	 * @param requestCtx The associated request context. Must not be
	 *                       {@code null}.
	 *
	 * @return The token response.
	 */
	public abstract TokenResponse process(final T grant,
					      final ExtractedTokenRequestParameters tokenRequestParams,
					      final ClientDetails clientDetails,
					      final RequestContext requestCtx);
	
	
	/**
	 * Creates a new OAuth 2.0 token response from the specified 
	 * OAuth 2.0 tokens.
	 *
	 * @param oauthTokenPair  The OAuth 2.0 token pair. Must not be
	 *                        {@code null}.
	 *
	 * @return The OAuth 2.0 access token response.
	 */
	static AccessTokenResponse toTokenResponse(final Tokens oauthTokenPair) {
	
		// The cast picks the String overload; a bare null would be ambiguous between the JWT and
		// String versions.
		return toTokenResponse(oauthTokenPair, (String) null);
	}


	/**
	 * Creates a new OpenID Connect token response from the specified
	 * OAuth 2.0 token pair and ID token.
	 *
	 * @param oauthTokenPair The OAuth 2.0 token pair. Must not be
	 *                       {@code null}.
	 * @param idToken        The ID token, {@code null} if none.
	 *
	 * @return The OpenID Connect token response.
	 */
	static AccessTokenResponse toTokenResponse(final Tokens oauthTokenPair,
						   final @Nullable JWT idToken) {

		// A JWT is serialized once here; null means a plain OAuth 2.0 response.
		return toTokenResponse(oauthTokenPair, idToken != null ? idToken.serialize() : null);
	}


	/**
	 * Creates a new OpenID Connect token response from the specified
	 * OAuth 2.0 token pair and ID token.
	 *
	 * @param oauthTokenPair The OAuth 2.0 token pair. Must not be
	 *                       {@code null}.
	 * @param idToken        The serialised ID token, {@code null} if none.
	 *
	 * @return The OpenID Connect token response.
	 */
	static AccessTokenResponse toTokenResponse(final Tokens oauthTokenPair,
						   final @Nullable String idToken) {

		return toTokenResponse(oauthTokenPair, idToken, null);
	}


	/**
	 * Creates a new OpenID Connect token response from the specified
	 * OAuth 2.0 token pair, ID token and native SSO device secret.
	 *
	 * @param oauthTokenPair The OAuth 2.0 token pair. Must not be
	 *                       {@code null}.
	 * @param idToken        The ID token, {@code null} if none.
	 * @param deviceSecret   The device secret, {@code null} if none.
	 *
	 * @return The OpenID Connect token response.
	 */
	static AccessTokenResponse toTokenResponse(final Tokens oauthTokenPair,
						   final @Nullable JWT idToken,
						   final @Nullable DeviceSecret deviceSecret) {

		return toTokenResponse(oauthTokenPair, idToken != null ? idToken.serialize() : null, deviceSecret);
	}


	/**
	 * Creates a new OpenID Connect token response from the specified
	 * OAuth 2.0 token pair, serialised ID token and native SSO device
	 * secret ({@code device_secret} parameter).
	 *
	 * @param oauthTokenPair The OAuth 2.0 token pair. Must not be
	 *                       {@code null}.
	 * @param idToken        The serialised ID token, {@code null} if none.
	 * @param deviceSecret   The device secret, {@code null} if none.
	 *
	 * @return The OpenID Connect token response.
	 */
	static AccessTokenResponse toTokenResponse(final Tokens oauthTokenPair,
						   final @Nullable String idToken,
						   final @Nullable DeviceSecret deviceSecret) {

		Map<String,Object> customParams = deviceSecret != null ? Map.of("device_secret", deviceSecret.getValue()) : null;

		if (idToken != null) {
			// OIDCTokens is built fresh from the pair, so the metadata must be copied across or it
			// would be dropped.
			OIDCTokens oidcTokens = new OIDCTokens(idToken, oauthTokenPair.getAccessToken(), oauthTokenPair.getRefreshToken());
			oidcTokens.getMetadata().putAll(oauthTokenPair.getMetadata());
			return new OIDCTokenResponse(oidcTokens, customParams);
		} else {
			// Pure OAuth 2.0 token response
			return new AccessTokenResponse(oauthTokenPair, customParams);
		}
	}


	/**
	 * Creates a new OpenID Connect / OAuth 2.0 token error response from
	 * the specified general exception.
	 *
	 * @param e The general exception. Must not be {@code null}.
	 *
	 * @return The OpenID Connect / OAuth 2.0 token error response.
	 */
	static TokenErrorResponse toTokenResponse(final GeneralException e) {

		ErrorObject errorObject = e.getErrorObject();

		// A general exception with no error object cannot be turned into a token error, so it
		// becomes a provider exception instead of a client response.
		if (errorObject != null) {
			return new TokenErrorResponse(errorObject);
		} else {
			throw new ProviderException(e.getMessage(), e);
		}
	}
}
