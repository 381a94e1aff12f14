// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth;

import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;

/** private_key_jwt: JWT assertion signed with the client's private key. */
public final class PrivateKeyJWT extends JWTAuthentication {

	public PrivateKeyJWT(final SignedJWT clientAssertion) throws ParseException { super(ClientAuthenticationMethod.PRIVATE_KEY_JWT, clientAssertion); }
}
