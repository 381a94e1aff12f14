package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.jose.JWSAlgorithm;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * JSON Object Signing and Encryption (JOSE) constants.
 */
public class JOSEConstants {


	/**
	 * "none" JWS algorithm.
	 */
	public static final JWSAlgorithm NONE_JWS_ALG = new JWSAlgorithm("none");


	/**
	 * RSA and ECDSA JWS algorithm families.
	 */
	public static final Set<JWSAlgorithm> PUB_PRIV_JWS_ALG_FAMILY;

	static {
		// Merged into one set so callers test membership once for any RSA or EC signature
		// algorithm.
		Set<JWSAlgorithm> set = new HashSet<>();
		set.addAll(JWSAlgorithm.Family.RSA);
		set.addAll(JWSAlgorithm.Family.EC);
		// Wrapped read-only because the set is public and shared by all callers.
		PUB_PRIV_JWS_ALG_FAMILY = Collections.unmodifiableSet(set);
	}
}
