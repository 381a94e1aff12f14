package com.nimbusds.openid.connect.provider.spi.crypto;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

/**
 * Signer of JSON Web Tokens (JWT) with the current signing key of the
 * OpenID provider.
 */
public interface JWTSigner {


	/**
	 * Signs the specified JWT claims.
	 *
	 * @param typ       The JOSE object type for the {@code typ} header
	 *                  parameter, {@code null} if none.
	 * @param jwtClaims The JWT claims. Must not be {@code null}.
	 *
	 * @return The signed JWT.
	 */
	SignedJWT sign(final JOSEObjectType typ, final JWTClaimsSet jwtClaims);
}
