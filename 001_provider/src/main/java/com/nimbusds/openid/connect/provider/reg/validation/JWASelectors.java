package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.common.JOSEConstants;

import java.util.List;

/**
 * Algorithm selector for JSON Web Signatures (JWS).
 */
public final class JWASelectors {


	/**
	 * Selects the first HMAC algorithm supported by the OpenID Connect
	 * Provider.
	 *
	 * @param pool A list of supported JWS algorithms. Must not be
	 *             {@code null}.
	 *
	 * @return The first HMAC JWS algorithm, {@code null} if none.
	 */
	public static JWSAlgorithm selectFirstHMAC(final List<JWSAlgorithm> pool) {

		// Order matters: the pool's order decides which HMAC algorithm wins, e.g. [RS256, HS512,
		// HS256] gives HS512.
		for (JWSAlgorithm supportedJWSAlg: pool) {
			if (JWSAlgorithm.Family.HMAC_SHA.contains(supportedJWSAlg)) {
				return supportedJWSAlg;
			}
		}

		return null;
	}


	/**
	 * Selects the first public / private key algorithm supported by the
	 * OpenID Connect Provider.
	 *
	 * @param pool A list of supported JWS algorithms. Must not be
	 *             {@code null}.
	 *
	 * @return The first public / private key JWS algorithm, {@code null}
	 *         if none.
	 */
	public static JWSAlgorithm selectFirstPubPriv(final List<JWSAlgorithm> pool) {

		// The pool's order decides the result. For example, [HS256, ES256, RS256] gives ES256.
		for (JWSAlgorithm supportedJWSAlg: pool) {
			if (JOSEConstants.PUB_PRIV_JWS_ALG_FAMILY.contains(supportedJWSAlg)) {
				return supportedJWSAlg;
			}
		}

		return null;
	}
}
