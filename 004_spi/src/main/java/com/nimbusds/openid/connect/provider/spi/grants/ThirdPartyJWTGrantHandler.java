package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.jose.JOSEObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service Provider Interface (SPI) for handling third-party JWT bearer (RFC 7523) grants.
 */
public interface ThirdPartyJWTGrantHandler extends GrantHandler {


	/**
	 * Handles a JWT bearer grant where the JWT was issued by a third
	 * party. The handler must validate the JWT (signature or
	 * encryption, issuer, audience, expiration) itself.
	 *
	 * @param jwtAssertion       The JWT assertion, signed or encrypted.
	 *                           Must not be {@code null}.
	 * @param tokenRequestParams The token request parameters. Must not
	 *                           be {@code null}.
	 * @param clientID           The client ID, {@code null} if the client
	 *                           is not identified.
	 * @param confidentialClient {@code true} if the client is
	 *                           confidential and has been authenticated.
	 * @param clientMetadata     The client metadata, {@code null} if the
	 *                           client is not identified.
	 * @param handlerCtx         The handler context. Must not be
	 *                           {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws GeneralException If the grant is invalid or another
	 *                          exception was encountered, with an OAuth
	 *                          2.0 error for the token error response.
	 */
	ThirdPartyAssertionAuthorization processThirdPartyGrant(final JOSEObject jwtAssertion,
								final TokenRequestParameters tokenRequestParams,
								final @Nullable ClientID clientID,
								final boolean confidentialClient,
								final @Nullable OIDCClientMetadata clientMetadata,
								final GrantHandlerContext handlerCtx)
		throws GeneralException;
}
