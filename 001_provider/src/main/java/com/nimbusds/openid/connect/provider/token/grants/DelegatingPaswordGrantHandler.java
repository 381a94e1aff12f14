package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.spi.SPIUtils;
import com.nimbusds.openid.connect.provider.spi.grants.PasswordGrantAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.PasswordGrantHandler;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Delegating resource owner password grant handler.
 */
@ThreadSafe
public class DelegatingPaswordGrantHandler extends DelegatingGrantHandler<ResourceOwnerPasswordCredentialsGrant> {


	/**
	 * The pluggable SPI for resource owner password credentials grants.
	 */
	private final @Nullable PasswordGrantHandler passwordGrantHandler;


	/**
	 * Creates a new delegating resource owner password grant handler.
	 *
	 * @param authzStore           The authorisation store. Must not be
	 *                             {@code null}.
	 * @param idTokenFactory       The ID token factory. Must not be
	 *                             {@code null}.
	 * @param passwordGrantHandler The pluggable SPI for resource owner
	 *                             password credentials grants, {@code null}
	 *                             if not specified.
	 */
	public DelegatingPaswordGrantHandler(final AuthorizationStore authzStore,
					     final IDTokenFactory idTokenFactory,
					     final @Nullable PasswordGrantHandler passwordGrantHandler) {

		super(authzStore, idTokenFactory, passwordGrantHandler);

		this.passwordGrantHandler = passwordGrantHandler;
	}


	@Override
	public TokenResponse process(final ResourceOwnerPasswordCredentialsGrant grant,
				     final @Nullable Scope scope,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {

		// Rules out a null or disabled passwordGrantHandler, which is the only handler this class
		// registers, before it is called below.
		if (! isAvailable()) {

			return new TokenErrorResponse(OAuth2Error.UNSUPPORTED_GRANT_TYPE);
		}

		// Passed to the SPI so it can apply different rules to public clients.
		final boolean confidentialClient = clientDetails.getType().equals(ClientType.CONFIDENTIAL);

		PasswordGrantAuthorization authzResponse;

		try {
			// Assumes an identified client, since clientDetails.getInfo() is used here without a
			// null check.
			authzResponse = passwordGrantHandler.processGrant(
				grant,
				scope,
				clientDetails.getInfo().getID(),
				confidentialClient,
				clientDetails.getInfo().getOIDCMetadata());

		} catch (GeneralException e) {
			return toTokenResponse(e);
		}

		Authorization authz = createAuthorization(
			requestCtx.getIssuer(),
			clientDetails.getInfo().getID(),
			authzResponse);

		// Tokens from public clients are marked as bound to the client proof, using the
		// certificate or the verified JWK thumbprint from the request.
		Tokens tokenPair = getAuthorizationStore().putAndGetTokens(
			authz,
			new TokenBinding(
				clientDetails.getX509CertificateConfirmation(),
				requestCtx.getVerifiedJWKThumbprintConfirmation(),
				! ClientType.CONFIDENTIAL.equals(clientDetails.getType())
			),
			SPIUtils.toTokenEncoderContext(requestCtx, getAdvancedClaimsSource(), clientDetails.getInfo().getID(), null),
			requestCtx);

		// The ID token is built after the tokens are stored; it may be null if the SPI did not ask
		// for one.
		JWT idToken = createIDToken(
			clientDetails.getInfo(),
			authzResponse,
			requestCtx);

		return toTokenResponse(tokenPair, idToken);
	}


	/**
	 * Creates a new authorisation (intermediate step for
	 * {@link #process processing}).
	 *
	 * @param issuer          The token issuer. Must not be {@code null}.
	 * @param clientID        The client ID. Must not be {@code null}.
	 * @param handlerResponse The grant handler response. Must not be
	 *                        {@code null}.
	 *
	 * @return The authorisation.
	 */
	public Authorization createAuthorization(final Issuer issuer,
						 final ClientID clientID,
						 final PasswordGrantAuthorization handlerResponse) {

		Authorization baseAuthz = super.createAuthorization(issuer, clientID, handlerResponse);

		// These overwrite the base defaults of not long-lived and no refresh token with the values
		// the SPI returned.
		baseAuthz.setLongLived(handlerResponse.isLongLived());
		baseAuthz.setIssuesRefreshToken(handlerResponse.getRefreshTokenSpec().issue());
		baseAuthz.setRefreshTokenLifetime(handlerResponse.getRefreshTokenSpec().getLifetime());
		return baseAuthz;
	}
}
