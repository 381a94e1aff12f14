/*
 * Handles resource owner password grants by passing the grant to a password grant handler and
 * turning the authorisation it returns into a stored authorisation. The authorisation store then
 * issues the tokens. An ID token is added when the handler's response asks for one. Handler
 * failures become token error responses before anything is stored.
 */
package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandlerContext;
import com.nimbusds.openid.connect.provider.spi.grants.PasswordGrantAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.PasswordGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.SubjectAuthorization;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;

import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Delegating token endpoint resource owner password credentials grant
 * handler.
 */
@ThreadSafe
public class DelegatingPasswordGrantHandler extends DelegatingGrantHandler<ResourceOwnerPasswordCredentialsGrant> {
	
	
	/**
	 * The password grant handler (SPI handler), {@code null} if none.
	 */
	private final @Nullable PasswordGrantHandler passwordGrantHandler;
	
	
	/**
	 * Creates a new resource owner password grant handler.
	 *
	 * @param authzStore         The authorisation store. Must not be
	 *                           {@code null}.
	 * @param idTokenFactory     The ID Token factory. Must not be
	 *                           {@code null}.
	 * @param passwordGrantHandler The resource owner password grant
	 *                           handler service provider interface
	 *                           implementation, {@code null} if none.
	 */
	public DelegatingPasswordGrantHandler(final AuthorizationStore authzStore,
					      final IDTokenFactory idTokenFactory,
					      final @Nullable PasswordGrantHandler passwordGrantHandler) {
		// Passing the handler up adds it to the base handler set, where it is the only entry; when
		// it is null the set is empty and isAvailable() is false.
		super(authzStore, idTokenFactory, passwordGrantHandler);
		
		this.passwordGrantHandler = passwordGrantHandler;
	}
	
	
	@Override
	public TokenResponse process(final ResourceOwnerPasswordCredentialsGrant grant,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {
		
		// With no enabled handler the request gets unsupported_grant_type before the handler is
		// called.
		if (! isAvailable()) {
			return createTokenErrorResponseForUnavailable(GrantType.PASSWORD);
		}
		
		// Only CONFIDENTIAL counts as confidential; PUBLIC and UNIDENTIFIED clients both pass
		// false.
		boolean confidentialClient = clientDetails.getType().equals(ClientType.CONFIDENTIAL);
		
		// The base set holds only this handler, so a true isAvailable() above means it is
		// non-null.
		assert passwordGrantHandler != null;
		
		assert clientDetails.getInfo() != null;

		PasswordGrantAuthorization authzResponse;

		try {
			// The handler receives the grant, the extracted request parameters, the client ID, the
			// confidentiality flag and the client metadata. A GeneralException it throws becomes
			// the error response.
			authzResponse = passwordGrantHandler.processGrant(
				grant,
				tokenRequestParams,
				clientDetails.getInfo().getID(),
				confidentialClient,
				clientDetails.getInfo().getOIDCMetadata(),
				new GrantHandlerContext() {
					// Claim names for a scope come from the standard scope values plus the custom
					// claims map of the request context.
					public Set<String> resolveClaimNames(final @Nullable Scope scope) {
						return OIDCScopeValue.resolveClaimNames(scope, CustomClaimsMap.from(requestCtx).map());
					}

					public Issuer getIssuer() {
						return requestCtx.getIssuer();
					}
				});

		} catch (GeneralException e) {
			return toTokenResponse(e);
		}

		// Resolves to the PasswordGrantAuthorization overload below, which adds the long-lived and
		// refresh token settings to the base authorisation.
		Authorization authz = createAuthorization(requestCtx.getIssuer(), clientDetails.getInfo().getID(), authzResponse);
		
		// The token binding carries any client X.509 certificate and verified JWK thumbprint
		// confirmations, and its third argument is true for every non-confidential client. The
		// store saves the authorisation and returns the issued tokens.
		Tokens tokenPair = getAuthorizationStore().putAndGetTokens(
			authz,
			new TokenBinding(requestCtx.getClientX509CertificateConfirmation(), requestCtx.getVerifiedJWKThumbprintConfirmation(), ! ClientType.CONFIDENTIAL.equals(clientDetails.getType())),
			new TokenEncoderSPIContext(clientDetails.getInfo(), getAdvancedClaimsSource()),
			requestCtx);
		
		// No claims modifier is used; the result is null when the response's ID token spec does
		// not request one.
		JWT idToken = createIDToken(clientDetails.getInfo(), authzResponse, null, requestCtx);
		
		return toTokenResponse(tokenPair, idToken);
	}
	
	
	/**
	 * Builds on the SubjectAuthorization overload, which sets long-lived and refresh token issuing
	 * to false. These lines replace those values with the handler's own long-lived flag and
	 * refresh token lifetime, issue and rotation settings.
	 */
	Authorization createAuthorization(final Issuer issuer, final ClientID clientID, final PasswordGrantAuthorization handlerResponse) {
		
		Authorization authz = createAuthorization(issuer, clientID, (SubjectAuthorization) handlerResponse);
		
		authz.setLongLived(handlerResponse.isLongLived());
		authz.setIssuesRefreshToken(handlerResponse.getRefreshTokenSpec().issue());
		authz.setRefreshTokenLifetime(handlerResponse.getRefreshTokenSpec().getLifetime());
		authz.setRotatesRefreshToken(handlerResponse.getRefreshTokenSpec().getRotate());
		return authz;
	}
}
