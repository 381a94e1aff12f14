// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.crypto.bc;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** One shared BouncyCastle JCA provider instance. */
public final class BouncyCastleProviderSingleton {

	private static BouncyCastleProvider instance;

	private BouncyCastleProviderSingleton() {}

	public static synchronized Provider getInstance() {
		if (instance == null) instance = new BouncyCastleProvider();
		return instance;
	}
}
