package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.id.ClientID;

/**
 * Service Provider Interface (SPI) for handling OAuth 2.0 client credentials grants.
 */
public interface ClientCredentialsGrantHandler extends GrantHandler {


	/**
	 * Handles a client credentials grant. The client is confidential
	 * and has been authenticated.
	 *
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
	GrantAuthorization processGrant(final TokenRequestParameters tokenRequestParams,
					final ClientID clientID,
					final ClientMetadata clientMetadata,
					final GrantHandlerContext handlerCtx)
		throws GeneralException;
}
