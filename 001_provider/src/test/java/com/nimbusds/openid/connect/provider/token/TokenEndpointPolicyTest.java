/*
 * Checks, for each of eight parsed grant types, which client types TokenEndpointPolicy accepts and
 * which grants need no authenticated client.
 */
package com.nimbusds.openid.connect.provider.token;


import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;


public class TokenEndpointPolicyTest {


	@Test
	public void everyParsedGrantHasAClientRule() {

		for (GrantType grant: new GrantType[]{GrantType.AUTHORIZATION_CODE, GrantType.REFRESH_TOKEN, GrantType.PASSWORD,
			GrantType.CLIENT_CREDENTIALS, GrantType.JWT_BEARER, GrantType.SAML2_BEARER, GrantType.TOKEN_EXCHANGE, GrantType.CIBA}) {
			// Confidential clients are accepted for every grant.
			assertTrue(TokenEndpointPolicy.isAcceptedClientType(ClientType.CONFIDENTIAL, grant), grant.getValue());
			// Unidentified clients are accepted only for the JWT and SAML bearer grants.
			assertEquals(grant.equals(GrantType.JWT_BEARER) || grant.equals(GrantType.SAML2_BEARER),
				TokenEndpointPolicy.isAcceptedClientType(ClientType.UNIDENTIFIED, grant), grant.getValue());
			// Public clients are accepted for every grant except client credentials and CIBA.
			assertEquals(! grant.equals(GrantType.CLIENT_CREDENTIALS) && ! grant.equals(GrantType.CIBA),
				TokenEndpointPolicy.isAcceptedClientType(ClientType.PUBLIC, grant), grant.getValue());
			// A null client is authorized only for those same two bearer grants.
			assertEquals(grant.equals(GrantType.JWT_BEARER) || grant.equals(GrantType.SAML2_BEARER),
				TokenEndpointPolicy.isAuthorizedClient(grant, null), grant.getValue());
		}
	}
}
