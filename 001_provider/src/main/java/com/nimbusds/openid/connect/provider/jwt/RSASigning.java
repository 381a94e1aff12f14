package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.loader.SigningJWKFeeder;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;

import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * JWS signing with RSA keys.
 */
@ThreadSafe
public final class RSASigning extends JWSSigning {
	
	
	/**
	 * The JWK key feeder for the RSA algorithm.
	 */
	private final SigningJWKFeeder<RSAKey> rsaJWKFeeder;
	
	
	/**
	 * The RSA public keys.
	 */
	private final Map<String,RSAPublicKey> rsaPublicKeys = new HashMap<>();
	
	
	/**
	 * Creates a new JWS signing instance for signing / verification with
	 * RSA keys.
	 *
	 * @param opJWKSet The OpenID Provider (OP) JSON Web Key (JWK) set
	 *                 containing the JWS signing and encryption keys.
	 *                 Must not be {@code null}.
	 */
	RSASigning(final JWKSet opJWKSet) {
		
		// A null algorithm builds a matcher that is not tied to one RSA algorithm, so a single key
		// set serves every RSA JWS algorithm.
		JWKMatcher jwkMatcher = JWKsSpec.OP.RotatedRSASigning.createKeyMatcher(null);

		List<JWK> selectedJWKs = new JWKSelector(jwkMatcher).select(opJWKSet);

		// At least one RSA signing key is required, so a key set without one fails at
		// construction.
		if (selectedJWKs.isEmpty()) {
			throw new ProviderException("Invalid OP JWK set: Must contain at least one signing RSA public / private key pair with properties: " + jwkMatcher);
		}

		List<RSAKey> rsaJWKMatches = new LinkedList<>();

		for (JWK jwk : selectedJWKs) {

			RSAKey rsaKey = (RSAKey) jwk;
			
			rsaJWKMatches.add(rsaKey);
			
			// Get public key
			try {
				// A later key with the same key ID replaces the earlier one for verification.
				rsaPublicKeys.put(rsaKey.getKeyID(), rsaKey.toRSAPublicKey());
			} catch (JOSEException e) {
				// As implemented the RSAKey#toRSAPublicKey can't really throw an exception, but add this here
				// for correctness
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}

		rsaJWKFeeder = new SigningJWKFeeder<>(rsaJWKMatches);
	}


	/**
	 * The algorithm is ignored here, and the selected key never depends on it.
	 */
	@Override
	public Pair<JWK, JWSSigner> getJWSSigner(final JWSAlgorithm ignored) {
		
		// Get RSA JWK
		final RSAKey rsaJWK = rsaJWKFeeder.getJWK();
		
		// Instantiate RSA signer, wrapping any JOSEException as a ProviderException
		final RSASSASigner signer;

		try {
			// Passing true allows RSA keys shorter than 2048 bits.
			signer = new RSASSASigner(rsaJWK, true);

		} catch (JOSEException e) {
			// This shouldn't happen since we've already filtered matching JWKs
			throw new ProviderException(e.getMessage(), e);
		}

		// Lets a key held in a PKCS#11 store be used by the signer through its provider.
		enablePKCS11ProviderIfRequired(signer, rsaJWK);

		return new ImmutablePair<>(rsaJWK, signer);
	}


	/**
	 * Returns null for a null or unknown key ID.
	 */
	@Override
	public JWSVerifier getJWSVerifier(final String kid) {
		
		if (kid == null) {
			return null;
		}
		
		// Find valid RSA public key candidate for the JWS Key ID
		RSAPublicKey rsaKeyCandidate = rsaPublicKeys.get(kid);
		
		if (rsaKeyCandidate == null) {
			// No verification public key found for the 'kid'
			return null;
		}
		
		return new RSASSAVerifier(rsaKeyCandidate);
	}
}
