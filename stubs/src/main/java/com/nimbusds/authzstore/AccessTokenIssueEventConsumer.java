// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;


/**
 * Receives the claims of each issued access token.
 */
@FunctionalInterface
public interface AccessTokenIssueEventConsumer {

	/**
	 * @param claimsSet  The access token claims.
	 * @param clientInfo The client, {@code null} if not known.
	 * @param jwtSigner  Signer with the OP keys.
	 */
	void accept(JWTClaimsSet claimsSet, OIDCClientInformation clientInfo, JWTSigner jwtSigner);
}
