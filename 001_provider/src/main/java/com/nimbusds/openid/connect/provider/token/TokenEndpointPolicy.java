package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

/**
 * Token endpoint policy.
 *
 * <ul>
 *     <li>Determines the accepted client types and registration
 *         restrictions for each grant type.
 * </ul>
 */
final class TokenEndpointPolicy {


	/**
	 * Returns {@code true} if the specified client type is accepted for
	 * the grant type, else {@code false}.
	 *
	 * @param clientType The client type. Must not be {@code null}.
	 * @param grantType  The grant type. Must not be {@code null}.
	 *
	 * @return If the client type is accepted.
	 */
	public static boolean isAcceptedClientType(final ClientType clientType, final GrantType grantType) {

		// Code, refresh token and password grants accept both confidential and public clients.
		// So does token exchange.
		if (GrantType.AUTHORIZATION_CODE.equals(grantType) ||
		    GrantType.REFRESH_TOKEN.equals(grantType) ||
		    GrantType.PASSWORD.equals(grantType) ||
		    GrantType.TOKEN_EXCHANGE.equals(grantType)) {

			return clientType.equals(ClientType.CONFIDENTIAL) || clientType.equals(ClientType.PUBLIC);

		} else if (GrantType.CLIENT_CREDENTIALS.equals(grantType) ||
			   GrantType.CIBA.equals(grantType)) {

			// The client credentials grant needs a confidential client, since the client's own
			// credentials are the grant.
			// CIBA needs one too.
			return clientType.equals(ClientType.CONFIDENTIAL);

		} else if (GrantType.JWT_BEARER.equals(grantType) ||
			   GrantType.SAML2_BEARER.equals(grantType)) {

			// JWT bearer and SAML 2.0 bearer accept any client type
			return true;

		} else {
			// Any grant type beyond the eight handled here throws instead of returning false, so
			// adding a grant type requires adding a branch.
			throw new IllegalArgumentException("Unexpected grant type: " + grantType);
		}
	}


	/**
	 * Returns {@code true} if the client (whose registration data is
	 * available) is authorised to use the specified grant type.
	 *
	 * @param grantType  The grant type. Must not be {@code null}.
	 * @param clientInfo Information about the client that is
	 *                   making the request. May be {@code null} if
	 *                   the client is not registered with the server.
	 *
	 * @return {@code true} if the client is registered to use the
	 *         specified grant type, else {@code false}.
	 */
	public static boolean isAuthorizedClient(final GrantType grantType, final OIDCClientInformation clientInfo) {

		if (GrantType.AUTHORIZATION_CODE.equals(grantType) ||
		    GrantType.REFRESH_TOKEN.equals(grantType) ||
		    GrantType.PASSWORD.equals(grantType) ||
		    GrantType.CLIENT_CREDENTIALS.equals(grantType) ||
		    GrantType.TOKEN_EXCHANGE.equals(grantType) ||
		    GrantType.CIBA.equals(grantType)) {

			// For these grants the client must be registered and must list the grant type in its
			// registration; a null grant type list denies access.
			return clientInfo != null &&
				clientInfo.getMetadata().getGrantTypes() != null &&
				clientInfo.getMetadata().getGrantTypes().contains(grantType);

		} else if (GrantType.JWT_BEARER.equals(grantType) ||
			   GrantType.SAML2_BEARER.equals(grantType)) {

			// Bearer grants allow unregistered clients, but a registered client is still limited
			// to its listed grant types.
			if (clientInfo != null) {
				return clientInfo.getMetadata().getGrantTypes() != null &&
					clientInfo.getMetadata().getGrantTypes().contains(grantType);
			} else {
				return true;
			}

		} else {
			throw new IllegalArgumentException("Unexpected grant type: " + grantType);
		}

	}


	/**
	 * Prevents public instantiation.
	 */
	private TokenEndpointPolicy() {}
}
