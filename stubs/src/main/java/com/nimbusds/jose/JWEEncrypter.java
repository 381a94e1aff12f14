// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

/** Encrypts JWE content: manages the key and encrypts the clear text. */
public interface JWEEncrypter {

	/** Encrypts; the returned parts carry the final header (possibly with added parameters). */
	JWECryptoParts encrypt(JWEHeader header, byte[] clearText) throws JOSEException;
}
