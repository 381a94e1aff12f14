// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth;

import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;

/** client_secret_jwt: JWT assertion with an HMAC of the client secret. */
public final class ClientSecretJWT extends JWTAuthentication {

	public ClientSecretJWT(final SignedJWT clientAssertion) throws ParseException { super(ClientAuthenticationMethod.CLIENT_SECRET_JWT, clientAssertion); }
}
