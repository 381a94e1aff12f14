// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.proc;

import java.security.Key;
import java.util.List;

import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeySourceException;

/** Selects the candidate keys for decrypting a JWE; null or empty means none. */
@FunctionalInterface
public interface JWEKeySelector<C extends SecurityContext> {

	List<? extends Key> selectJWEKeys(JWEHeader header, C context) throws KeySourceException;
}
