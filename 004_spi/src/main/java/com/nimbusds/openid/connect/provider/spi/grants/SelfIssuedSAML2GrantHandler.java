package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import org.opensaml.saml.saml2.core.Assertion;

/**
 * Service Provider Interface (SPI) for handling self-issued SAML 2.0 bearer assertion (RFC 7522) grants.
 */
public interface SelfIssuedSAML2GrantHandler extends GrantHandler {


	/**
	 * Handles a SAML 2.0 bearer assertion grant where the assertion was
	 * issued and signed by the client itself. The assertion signature,
	 * issuer, audience and expiration have been validated by the
	 * provider.
	 *
	 * @param assertion          The validated assertion. Must not be
	 *                           {@code null}.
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
	SelfIssuedAssertionAuthorization processSelfIssuedGrant(final Assertion assertion,
								final TokenRequestParameters tokenRequestParams,
								final ClientID clientID,
								final OIDCClientMetadata clientMetadata,
								final GrantHandlerContext handlerCtx)
		throws GeneralException;
}
