package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.function.Supplier;

/**
 * Service Provider Interface (SPI) for handling OAuth 2.0 token exchange (RFC 8693) grants.
 */
public interface TokenExchangeGrantHandler extends GrantHandler {


	/**
	 * Handles a token exchange grant.
	 *
	 * @param grant              The grant. Must not be {@code null}.
	 * @param tokenRequestParams The token request parameters. Must not
	 *                           be {@code null}.
	 * @param clientID           The client ID. Must not be {@code null}.
	 * @param confidentialClient {@code true} if the client is
	 *                           confidential and has been authenticated.
	 * @param clientMetadata     The client metadata. Must not be
	 *                           {@code null}.
	 * @param tokenIntrospection Introspection of the subject token when
	 *                           it is a locally issued access token.
	 *                           Must not be {@code null}.
	 * @param jwtSigner          Supplies a signer of JWTs with the
	 *                           provider key. Must not be {@code null}.
	 * @param handlerCtx         The handler context. Must not be
	 *                           {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws GeneralException If the grant is invalid or another
	 *                          exception was encountered, with an OAuth
	 *                          2.0 error for the token error response.
	 */
	TokenExchangeAuthorization processGrant(final TokenExchangeGrant grant,
						final TokenRequestParameters tokenRequestParams,
						final ClientID clientID,
						final boolean confidentialClient,
						final OIDCClientMetadata clientMetadata,
						final TokenIntrospection tokenIntrospection,
						final Supplier<JWTSigner> jwtSigner,
						final GrantHandlerContext handlerCtx)
		throws GeneralException;
}
