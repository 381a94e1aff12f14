package com.nimbusds.openid.connect.provider.spi.nativesso;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Service Provider Interface (SPI) for handling OpenID Connect Native SSO
 * token exchange requests, where a native client exchanges an ID token
 * and a device secret for tokens. At most one enabled implementation may
 * be loaded.
 */
public interface DeviceSSOHandler extends Lifecycle {


	/**
	 * Handles a validated back-channel device SSO request. The provider
	 * has validated the ID token, the device secret and their binding,
	 * and found the device session.
	 *
	 * @param subject            The local subject. Must not be
	 *                           {@code null}.
	 * @param idTokenClaimsSet   The claims of the presented ID token.
	 *                           Must not be {@code null}.
	 * @param deviceSession      The device session. Must not be
	 *                           {@code null}.
	 * @param tokenRequestParams The token request parameters. Must not
	 *                           be {@code null}.
	 * @param clientID           The client ID. Must not be {@code null}.
	 * @param confidentialClient {@code true} if the client is
	 *                           confidential and has been authenticated.
	 * @param clientMetadata     The client metadata. Must not be
	 *                           {@code null}.
	 * @param ctx                The handler context. Must not be
	 *                           {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws GeneralException If the request is denied or another
	 *                          exception was encountered, with an OAuth
	 *                          2.0 error for the token error response.
	 */
	DeviceSSOBackChannelAuthorization processBackChannelRequest(final Subject subject,
								    final IDTokenClaimsSet idTokenClaimsSet,
								    final SubjectSession deviceSession,
								    final TokenRequestParameters tokenRequestParams,
								    final ClientID clientID,
								    final boolean confidentialClient,
								    final OIDCClientMetadata clientMetadata,
								    final DeviceSSOHandlerContext ctx)
		throws GeneralException;
}
