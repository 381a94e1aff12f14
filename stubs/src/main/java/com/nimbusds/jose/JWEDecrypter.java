// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import com.nimbusds.jose.util.Base64URL;

/** Decrypts JWE content. */
public interface JWEDecrypter {

	byte[] decrypt(JWEHeader header, Base64URL encryptedKey, Base64URL iv, Base64URL cipherText, Base64URL authTag)
		throws JOSEException;
}
