// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jca;

import java.security.Provider;
import java.security.SecureRandom;

/** The JCA provider and secure random source for a crypto operation; null provider means the default. */
public class JCAContext {

	private volatile Provider provider;

	private volatile SecureRandom secureRandom;

	public JCAContext() {}

	public JCAContext(final Provider provider, final SecureRandom secureRandom) {
		this.provider = provider;
		this.secureRandom = secureRandom;
	}

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(final Provider provider) {
		this.provider = provider;
	}

	public SecureRandom getSecureRandom() {
		SecureRandom r = secureRandom;
		if (r == null) secureRandom = r = new SecureRandom();
		return r;
	}

}
