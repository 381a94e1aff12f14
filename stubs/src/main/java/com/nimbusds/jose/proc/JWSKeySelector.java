// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.proc;

import java.security.Key;
import java.util.List;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.KeySourceException;

/** Selects the candidate keys for verifying a JWS; null or empty means none. */
@FunctionalInterface
public interface JWSKeySelector<C extends SecurityContext> {

	List<? extends Key> selectJWSKeys(JWSHeader header, C context) throws KeySourceException;
}
