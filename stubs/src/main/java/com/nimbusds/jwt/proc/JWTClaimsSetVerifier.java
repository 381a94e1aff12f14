// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jwt.proc;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;

/** Verifies the claims of a JWT. */
public interface JWTClaimsSetVerifier<C extends SecurityContext> {

	void verify(JWTClaimsSet claimsSet, C context) throws BadJWTException;
}
