package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.loader.SigningJWKFeeder;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;

import java.security.interfaces.ECPublicKey;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * JWS signing with elliptic curve keys for various JWS algorithms.
 */
@ThreadSafe
public final class ECSigning extends JWSSigning {


	/**
	 * The JWK key feeders for elliptic curve (EC) JWS algorithms.
	 */
	private final Map<JWSAlgorithm, SigningJWKFeeder<ECKey>> ecJWKFeeders = new HashMap<>();


	/**
	 * The EC public keys.
	 */
	private final Map<String,ECPublicKey> ecPublicKeys = new HashMap<>();


	/**
	 * Creates a new JWS signing instance for signing / verification with
	 * common elliptic curve (EC) keys.
	 *
	 * @param opJWKSet The OpenID Provider (OP) JSON Web Key (JWK) set
	 *                 containing the JWS signing and encryption keys.
	 *                 Must not be {@code null}.
	 */
	ECSigning(final JWKSet opJWKSet) {

		// Each EC algorithm (ES256, ES384, ES512, ES256K and so on) gets its own key matcher, so a
		// key is selected only for the curve that fits its algorithm.
		for (JWSAlgorithm alg : JWSAlgorithm.Family.EC) {

			List<JWK> selectedJWKs = new JWKSelector( 
				JWKsSpec.OP.RotatedECSigning.createKeyMatcher(alg))
				.select(opJWKSet);
			
			// Algorithms without a matching key get no feeder, which makes getJWSSigner return
			// null for them.
			if (! selectedJWKs.isEmpty()) {
			
				List<ECKey> ecJWKMatches = new LinkedList<>();
				
				for (JWK jwk : selectedJWKs) {
				
					ECKey ecKey = (ECKey) jwk;

					ecJWKMatches.add(ecKey);
					
					// Get public key
					try {
						// Public keys are indexed by key ID across all EC algorithms; if two keys
						// share an ID, the one put last replaces the earlier one for verification.
						ecPublicKeys.put(ecKey.getKeyID(), ecKey.toECPublicKey());
					} catch (JOSEException e) {
						// As implemented the ECKey#toECPublicKey can't really throw an exception, but add this here
						// for correctness
						throw new IllegalArgumentException(e.getMessage(), e);
					}
				}

				// The feeder is built once from the matched keys; the map is never changed after
				// construction, which the thread-safe annotation relies on.
				ecJWKFeeders.put(alg, new SigningJWKFeeder<>(ecJWKMatches));
			}
		}

		// Having no EC keys is not an error here, unlike the RSA case, so it is only logged.
		if (ecPublicKeys.isEmpty()) {
			ProviderLoggers.MAIN.debug("[OP4005] No public / private EC keys found");
		} else {
			ProviderLoggers.MAIN.debug("[OP4005] Found public / private EC keys with IDs {}", ecPublicKeys.keySet());
		}
	}


	/**
	 * Returns null when no EC key was configured for the requested algorithm.
	 */
	@Override
	public Pair<JWK, JWSSigner> getJWSSigner(final JWSAlgorithm alg) {
		
		final SigningJWKFeeder<ECKey> jwkFeeder = ecJWKFeeders.get(alg);
		
		if (jwkFeeder == null) {
			return null;
		}
		
		// Get EC JWK
		final ECKey ecJWK = jwkFeeder.getJWK();

		// Instantiate EC signer, wrapping any JOSEException as a ProviderException
		final ECDSASigner signer;

		try {
			signer = new ECDSASigner(ecJWK);

		} catch (JOSEException e) {
			// This shouldn't happen since we've already filtered matching JWKs
			throw new ProviderException(e.getMessage(), e);
		}

		// The PKCS#11 setup runs before the BouncyCastle fallback, so a provider set here is not
		// replaced by it.
		enablePKCS11ProviderIfRequired(signer, ecJWK);

		// Fall back to BouncyCastle for ES256K (secp256k1) when no
		// provider has been set
		if (signer.getJCAContext().getProvider() == null && JWSAlgorithm.ES256K.equals(alg)) {
			// ES256K is only given BouncyCastle when the PKCS#11 step left the provider unset.
			signer.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());
		}

		return new ImmutablePair<>(ecJWK, signer);
	}


	/**
	 * Returns null for a null or unknown key ID so that the caller can try another key type.
	 */
	@Override
	public JWSVerifier getJWSVerifier(final String kid) {
		
		if (kid == null) {
			return null;
		}
		
		// Find valid EC public key candidate for the JWS Key ID
		ECPublicKey ecKeyCandidate = ecPublicKeys.get(kid);
		
		if (ecKeyCandidate == null) {
			// No verification public key found for the 'kid'
			return null;
		}
		
		// Init EC verifier, wrapping any JOSEException as a ProviderException
		try {
			JWSVerifier verifier = new ECDSAVerifier(ecKeyCandidate);

			// Verify with the BouncyCastle provider, which also supports
			// secp256k1 keys
			verifier.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());

			return verifier;

		} catch (JOSEException e) {
			// This shouldn't happen since we've already filtered matching JWKs
			throw new ProviderException(e.getMessage(), e);
		}
	}
}
