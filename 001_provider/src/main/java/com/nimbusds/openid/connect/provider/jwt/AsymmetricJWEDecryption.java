package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.crypto.ECDHDecrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.jwkset.JWKSetSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Asymmetric JWE decryption. Holds RSA and EC decrypters, constructed from 
 * the rotated RSA and EC JWK sets.
 */
@ThreadSafe
class AsymmetricJWEDecryption {


	/**
	 * The RSA JWE decrypters.
	 */
	private final Map<String,RSADecrypter> rsaDecrypters = new HashMap<>();


	/**
	 * The Elliptic Curve JWE decrypters.
	 */
	private final Map<String, ECDHDecrypter> ecDecrypters = new HashMap<>();


	/**
	 * Creates a new asymmetric JWE decryption set of the specified OP 
	 * JWKs.
	 *
	 * @param opJWKSet The OP JWK set.
	 */
	AsymmetricJWEDecryption(final JWKSet opJWKSet) {

		// Process RSA JWKs
		List<JWK> selectedKeys = new JWKSelector(JWKSetSpec.RotatedRSAEncryption.KEY_MATCHER)
			.select(opJWKSet);

		for (JWK jwk: selectedKeys) {

			// The cast relies on the rotated RSA encryption matcher selecting only RSA keys; any
			// other key type would throw ClassCastException here.
			RSAKey rsaKey = (RSAKey)jwk;
			assert rsaKey.getKeyID() != null;

			try {
				// Keyed by kid, so two selected keys sharing an ID leave only the later decrypter
				// in the map.
				rsaDecrypters.put(rsaKey.getKeyID(), new RSADecrypter(rsaKey));

			} catch (JOSEException e) {
				// One bad key aborts construction entirely rather than being skipped, so no
				// partial decrypter set is ever built.
				throw new ProviderException("Couldn't create RSA decrypter: " + e.getMessage(), e);
			}
		}

		// Tests the selected list rather than the map, which equals it only while every selected
		// key yields a decrypter.
		if (selectedKeys.isEmpty()) {
			ProviderLoggers.MAIN.info("[OP4001] No RSA decrypters created");
		} else {
			ProviderLoggers.MAIN.info("[OP4001] Created RSA decrypters for RSA JWK IDs {}", rsaDecrypters.keySet());
		}

		// Process EC JWKs
		selectedKeys = new JWKSelector(JWKSetSpec.RotatedECDHEncryption.KEY_MATCHER)
			.select(opJWKSet);

		for (JWK jwk: selectedKeys) {

			ECKey ecKey = (ECKey)jwk;
			assert ecKey.getKeyID() != null;

			try {
				ecDecrypters.put(ecKey.getKeyID(), new ECDHDecrypter(ecKey));

			} catch (JOSEException e) {
				throw new ProviderException("Couldn't create ECDH decrypter: " + e.getMessage(), e);
			}
		}

		if (selectedKeys.isEmpty()) {
			ProviderLoggers.MAIN.info("[OP4004] No EC decrypters created");
		} else {
			ProviderLoggers.MAIN.info("[OP4004] Created EC decrypters for EC JWK IDs {}", ecDecrypters.keySet());
		}
	}


	/**
	 * Returns the matching JWE (RSA or Elliptic Curve) decrypter for the
	 * specified algorithm and key ID.
	 *
	 * @param alg The JWE algorithm. Must not be {@code null}.
	 * @param kid The corresponding key ID (kid). Must not be
	 *            {@code null}.
	 *
	 * @return The matching JWE decrypter, {@code null} if none.
	 */
	@Nullable
	public JWEDecrypter getJWEDecrypter(final JWEAlgorithm alg, final String kid) {

		// Routing is by algorithm family first, so an RSA kid passed with an ECDH-ES algorithm
		// finds nothing and returns null.
		if (JWEAlgorithm.Family.RSA.contains(alg)) {
			return rsaDecrypters.get(kid);

		} else if (JWEAlgorithm.Family.ECDH_ES.contains(alg)) {
			return ecDecrypters.get(kid);

		} else {
			// Any algorithm outside the RSA and ECDH-ES families, such as a symmetric one, has no
			// decrypter here.
			return null;
		}
	}
}
