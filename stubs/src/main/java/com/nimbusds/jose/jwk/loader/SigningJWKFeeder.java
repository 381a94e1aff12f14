// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk.loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.nimbusds.jose.jwk.JWK;

/** Hands out the signing JWK from a rotated list: the first (current) key. */
public class SigningJWKFeeder<T extends JWK> {

	private final List<T> jwks;

	public SigningJWKFeeder(final List<T> jwks) {
		if (jwks == null || jwks.isEmpty()) throw new IllegalArgumentException("The JWK list must not be null or empty");
		this.jwks = Collections.unmodifiableList(new ArrayList<>(jwks));
	}

	/** The current signing key. */
	public T getJWK() {
		return jwks.get(0);
	}

}
