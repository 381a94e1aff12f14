/*
 * Issues client credentials tokens by handing the grant to an optional plug-in handler, turning
 * its result into a stored authorization and returning only an access token response. Control runs
 * from the availability check, through the plug-in's processGrant call, to the authorization
 * store, which creates the tokens. The plug-in gets a context that resolves claim names for a
 * scope and exposes the request's issuer, and any GeneralException it throws becomes the token
 * response.
 */
package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.spi.grants.ClientCredentialsGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.GrantAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandlerContext;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;

import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Delegating client credentials grant handler.
 *
 * <p>Enables the development of third-party custom client credentials
 * grant handlers.
 */
@ThreadSafe
public class DelegatingClientCredentialsGrantHandler extends DelegatingGrantHandler<ClientCredentialsGrant> {


	/**
	 * Custom handler for processing client credentials grants, may be
	 * {@code null} if not available.
	 */
	private final @Nullable ClientCredentialsGrantHandler clientGrantHandler;


	/**
	 * Creates a new delegating client credentials grant handler.
	 *
	 * @param authzStore        The authorisation store. Must not be
	 *                          {@code null}.
	 * @param idTokenFactory    The ID token factory. Must not be
	 *                          {@code null}.
	 * @param clientGrantHandler The custom handler for processing
	 *                          client credentials grants, may be
	 *                          {@code null} if not available.
	 */
	public DelegatingClientCredentialsGrantHandler(final AuthorizationStore authzStore,
						       final IDTokenFactory idTokenFactory,
						       final @Nullable ClientCredentialsGrantHandler clientGrantHandler) {
		super(authzStore, idTokenFactory, clientGrantHandler);
		// Kept beside the reference handed to the base class so process can call processGrant on
		// it directly.
		this.clientGrantHandler = clientGrantHandler;
	}
	

	@Override
	public TokenResponse process(final ClientCredentialsGrant grant,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {
	
		// With no usable delegate the request ends here, with an error response naming the client
		// credentials grant type.
		if (! isAvailable()) {
			return createTokenErrorResponseForUnavailable(GrantType.CLIENT_CREDENTIALS);
		}
		// Reached only after the availability check, which process relies on to mean the delegate
		// is set.
		assert clientGrantHandler != null;
		
		
		assert clientDetails.getInfo() != null;
		
		GrantAuthorization authzResponse;
		try {
			authzResponse = clientGrantHandler.processGrant(
				tokenRequestParams,
				clientDetails.getInfo().getID(),
				clientDetails.getInfo().getMetadata(),
				new GrantHandlerContext() {
					// Claim names come from the standard OIDC scope values plus any custom claims
					// map attached to the request context.
					public Set<String> resolveClaimNames(final @Nullable Scope scope) {
						return OIDCScopeValue.resolveClaimNames(scope, CustomClaimsMap.from(requestCtx).map());
					}
					
					public Issuer getIssuer() {
						return requestCtx.getIssuer();
					}
				}
			);
		} catch (GeneralException e) {
			// Failures raised by the plug-in are returned as their own token response, so nothing
			// is stored for this request.
			return toTokenResponse(e);
		}


		// Make and store auth-z
		Authorization authz = createAuthorization(
			requestCtx.getIssuer(),
			new Subject(clientDetails.getInfo().getID().getValue()),
			clientDetails.getInfo().getID(),
			authzResponse);

		// The binding flag is set for every client type except confidential; certificate and JWK
		// thumbprint confirmations come from the request context.
		Tokens tokenPair = getAuthorizationStore().putAndGetTokens(
			authz,
			new TokenBinding(
				requestCtx.getClientX509CertificateConfirmation(),
				requestCtx.getVerifiedJWKThumbprintConfirmation(),
				! ClientType.CONFIDENTIAL.equals(clientDetails.getType())
			),
			new TokenEncoderSPIContext(clientDetails.getInfo(), getAdvancedClaimsSource()),
			requestCtx
		);

		// No ID token is added, unlike the assertion handler, which composes one.
		return new AccessTokenResponse(tokenPair);
	}
}
