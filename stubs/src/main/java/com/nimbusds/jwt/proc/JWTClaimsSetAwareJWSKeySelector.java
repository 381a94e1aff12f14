// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jwt.proc;

import java.security.Key;
import java.util.List;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;

/** Selects JWS verification keys using the header and the (not yet verified) claims. */
public interface JWTClaimsSetAwareJWSKeySelector<C extends SecurityContext> {

	List<? extends Key> selectKeys(JWSHeader header, JWTClaimsSet claimsSet, C context) throws KeySourceException;
}
