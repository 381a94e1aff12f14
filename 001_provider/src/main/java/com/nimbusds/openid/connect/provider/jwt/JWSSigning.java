package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.loader.PKCS11Utils;

import java.security.Provider;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Abstract JWS signing / verification utility.
 */
@ThreadSafe
abstract class JWSSigning {


	/**
	 * Enables the PKCS #11 provider on a JWS signer, if required
	 * (if the signing key is provided by a PKCS #11 cryptographic
	 * token).
	 *
	 * @param signer The JWS signer. Must not be {@code null}.
	 * @param jwk    The signing JWK. Must not be {@code null}.
	 */
	protected static void enablePKCS11ProviderIfRequired(final JWSSigner signer, final JWK jwk) {

		// Keys from other sources keep the signer's default JCA provider.
		if (PKCS11Utils.isPKCS11Key(jwk)) {
			Provider pkcsProvider = jwk.getKeyStore().getProvider();
			// This sets the provider on the signer passed in, so signers must not be shared
			// between keys from different tokens.
			signer.getJCAContext().setProvider(pkcsProvider);
		}
	}


	/**
	 * Returns a JWS signer for the specified JWS algorithm.
	 *
	 * @param alg The requested JWS algorithm. Must not be 
	 *            {@code null}.
	 *
	 * @return The signing JWK and the corresponding JWS signer, 
	 *         {@code null} if no signer is available for the 
	 *         specified JWS algorithm.
	 */
	public abstract Pair<JWK,JWSSigner> getJWSSigner(final JWSAlgorithm alg);


	/**
	 * Returns a JWS verifier for the specified JWK ID.
	 *
	 * @param kid The JWK ID. Must not be {@code null}.
	 *
	 * @return The JWS verifier, {@code null} if no verifier is 
	 *         available.
	 */
	public abstract JWSVerifier getJWSVerifier(final String kid);
}
