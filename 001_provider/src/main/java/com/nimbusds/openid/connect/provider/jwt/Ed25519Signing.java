package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.Ed25519Signer;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.loader.SigningJWKFeeder;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JWS signing with Ed25519 keys.
 */
@ThreadSafe
public final class Ed25519Signing extends JWSSigning {


	/**
	 * The JWK key feeder for EdDSA JWS algorithms.
	 */
	private final @Nullable SigningJWKFeeder<OctetKeyPair> jwkFeeder;


	/**
	 * The EdDSA public keys.
	 */
	private final Map<String, OctetKeyPair> publicKeys = new HashMap<>();


	/**
	 * Creates a new JWS signing instance for signing / verification with
	 * Ed25519 / EdDSA keys.
	 *
	 * @param opJWKSet The OpenID Provider (OP) JSON Web Key (JWK) set
	 *                 containing the JWS signing and encryption keys.
	 *                 Must not be {@code null}.
	 */
	Ed25519Signing(final JWKSet opJWKSet) {

		// The matcher keeps only the rotated EdDSA signing key pairs from the OP set.
		final JWKMatcher jwkMatcher = JWKsSpec.OP.RotatedEdDSASigning.KEY_MATCHER;

		final List<JWK> selectedJWKs = new JWKSelector(jwkMatcher).select(opJWKSet);

		final List<OctetKeyPair> okpJWKMatches = new LinkedList<>();

		for (final JWK jwk : selectedJWKs) {

			final OctetKeyPair okp = (OctetKeyPair) jwk;
			okpJWKMatches.add(okp);
			// Only the public part is kept for verification, so the verifier never holds the
			// private key.
			publicKeys.put(okp.getKeyID(), okp.toPublicJWK());
		}

		// An empty match leaves the feeder null, and signing then returns null instead of failing.
		if (! okpJWKMatches.isEmpty()) {
			jwkFeeder = new SigningJWKFeeder<>(okpJWKMatches);
			ProviderLoggers.MAIN.debug("[OP4006] Found public / private EdDSA keys with IDs {}", publicKeys.keySet());
		} else {
			jwkFeeder = null;
			ProviderLoggers.MAIN.debug("[OP4006] No public / private EdDSA keys found");
		}
	}


	/**
	 * The algorithm argument is ignored because this class signs only with Ed25519.
	 */
	@Override
	public Pair<JWK, JWSSigner> getJWSSigner(final JWSAlgorithm ignored) {

		// A null feeder means no EdDSA keys were configured.
		if (jwkFeeder == null) {
			return null;
		}

		// Get OctetKeyPair JWK
		final OctetKeyPair okp = jwkFeeder.getJWK();

		// Instantiate signer, wrapping any JOSEException as a ProviderException
		final Ed25519Signer signer;

		try {
			signer = new Ed25519Signer(okp);

		} catch (JOSEException e) {
			// This shouldn't happen since we've already filtered matching JWKs
			throw new ProviderException(e.getMessage(), e);
		}

		return new ImmutablePair<>(okp, signer);
	}


	/**
	 * Returns null for a null or unknown key ID, which lets a caller tell a missing key apart from
	 * a failure.
	 */
	@Override
	public JWSVerifier getJWSVerifier(final String kid) {

		if (kid == null) {
			return null;
		}

		// Find valid OctetKeyPair public key candidate for the JWS Key ID
		final OctetKeyPair okpCandidate = publicKeys.get(kid);

		if (okpCandidate == null) {
			// No verification public key found for the 'kid'
			return null;
		}

		// Instantiate verifier, wrapping any JOSEException as a ProviderException
		try {
			return new Ed25519Verifier(okpCandidate);

		} catch (JOSEException e) {
			// This shouldn't happen since we've already filtered matching JWKs
			throw new ProviderException(e.getMessage(), e);
		}
	}
}
