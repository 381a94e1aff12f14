// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk.loader;

import com.nimbusds.jose.jwk.JWK;

/** PKCS#11 helpers. */
public final class PKCS11Utils {

	private PKCS11Utils() {}

	/** Whether the JWK's private key sits in a PKCS#11 key store. */
	public static boolean isPKCS11Key(final JWK jwk) {
		return jwk != null && jwk.getKeyStore() != null && "PKCS11".equalsIgnoreCase(jwk.getKeyStore().getType());
	}
}
