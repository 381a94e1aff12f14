// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import com.nimbusds.jose.util.Base64URL;

/** The output of JWE encryption. */
public final class JWECryptoParts {

	private final JWEHeader header;
	private final Base64URL encryptedKey, iv, cipherText, authTag;

	public JWECryptoParts(final JWEHeader header, final Base64URL encryptedKey, final Base64URL iv,
			      final Base64URL cipherText, final Base64URL authTag) {
		this.header = header;
		this.encryptedKey = encryptedKey;
		this.iv = iv;
		this.cipherText = cipherText;
		this.authTag = authTag;
	}

	public JWEHeader getHeader() { return header; }
	public Base64URL getEncryptedKey() { return encryptedKey; }
	public Base64URL getInitializationVector() { return iv; }
	public Base64URL getCipherText() { return cipherText; }
	public Base64URL getAuthenticationTag() { return authTag; }
}
