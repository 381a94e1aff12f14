package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.opensaml.saml.saml2.core.Assertion;

/**
 * Service Provider Interface (SPI) for handling third-party SAML 2.0 bearer assertion (RFC 7522) grants.
 */
public interface ThirdPartySAML2GrantHandler extends GrantHandler {


	/**
	 * Handles a SAML 2.0 bearer assertion grant where the assertion was
	 * issued by a third party. The handler must validate the assertion
	 * (signature, issuer, audience, expiration) itself.
	 *
	 * @param assertion          The assertion. Must not be {@code null}.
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
	ThirdPartyAssertionAuthorization processThirdPartyGrant(final Assertion assertion,
								final TokenRequestParameters tokenRequestParams,
								final @Nullable ClientID clientID,
								final boolean confidentialClient,
								final @Nullable OIDCClientMetadata clientMetadata,
								final GrantHandlerContext handlerCtx)
		throws GeneralException;
}
