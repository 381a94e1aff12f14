package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Service Provider Interface (SPI) for handling OAuth 2.0 resource owner password credentials grants.
 */
public interface PasswordGrantHandler extends GrantHandler {


	/**
	 * Handles a resource owner password credentials grant.
	 *
	 * @param grant              The grant. Must not be {@code null}.
	 * @param tokenRequestParams The token request parameters. Must not
	 *                           be {@code null}.
	 * @param clientID           The client ID. Must not be {@code null}.
	 * @param confidentialClient {@code true} if the client is
	 *                           confidential and has been authenticated.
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
	PasswordGrantAuthorization processGrant(final ResourceOwnerPasswordCredentialsGrant grant,
						final TokenRequestParameters tokenRequestParams,
						final ClientID clientID,
						final boolean confidentialClient,
						final OIDCClientMetadata clientMetadata,
						final GrantHandlerContext handlerCtx)
		throws GeneralException;
}
