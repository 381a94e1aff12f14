package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Service Provider Interface (SPI) for handling self-issued JWT bearer (RFC 7523) grants.
 */
public interface SelfIssuedJWTGrantHandler extends GrantHandler {


	/**
	 * Handles a JWT bearer grant where the JWT was issued and signed by
	 * the client itself. The JWT signature, issuer, audience and
	 * expiration have been validated by the provider.
	 *
	 * @param jwtClaimsSet       The claims of the validated JWT. Must not
	 *                           be {@code null}.
	 * @param tokenRequestParams The token request parameters. Must not
	 *                           be {@code null}.
	 * @param clientID           The client ID. Must not be {@code null}.
	 * @param clientMetadata     The client metadata. Must not be
	 *                           {@code null}.
	 * @param handlerCtx         The handler context. Must not be
	 *                           {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws GeneralException If the grant is invalid or another
	 *                          exception was encountered, with an OAuth
	 *                          2.0 error for the token error response.
	 */
	SelfIssuedAssertionAuthorization processSelfIssuedGrant(final JWTClaimsSet jwtClaimsSet,
								final TokenRequestParameters tokenRequestParams,
								final ClientID clientID,
								final OIDCClientMetadata clientMetadata,
								final GrantHandlerContext handlerCtx)
		throws GeneralException;
}
