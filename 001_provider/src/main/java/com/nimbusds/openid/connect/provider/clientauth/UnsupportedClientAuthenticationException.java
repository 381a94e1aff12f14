package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;

/**
 * Unsupported client authentication exception.
 */
public class UnsupportedClientAuthenticationException extends InvalidClientException {


	/**
	 * Creates a new unsupported client authentication exception.
	 *
	 * @param method The client authentication method.
	 */
	public UnsupportedClientAuthenticationException(final ClientAuthenticationMethod method) {

		// This message is exposed to clients unchanged by SanitizedInvalidClientException.convert,
		// so it must carry nothing beyond the method name.
		super("Unsupported client authentication method: " + method);
	}


	/**
	 * Creates a new unsupported client authentication exception.
	 *
	 * @param jwsAlgorithm The JWS algorithm.
	 */
	public UnsupportedClientAuthenticationException(final JWSAlgorithm jwsAlgorithm) {

		// Also passed through to clients by convert; keep it to the algorithm name.
		super("Unsupported JWT authentication algorithm: " + jwsAlgorithm);
	}
}
