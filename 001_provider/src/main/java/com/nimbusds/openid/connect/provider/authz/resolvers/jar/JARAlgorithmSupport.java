package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;

import java.util.Set;

/**
 * Signed Authorization Request (JAR) algorithm support.
 */
public interface JARAlgorithmSupport {


	/**
	 * Creates from the specified authorisation endpoint config.
	 *
	 * @param authzEndpointConfig The authorisation endpoint config. Must
	 *                            not be {@code null}.
	 *
	 * @return The JAR algorithm support.
	 */
	static JARAlgorithmSupport from(final AuthorizationEndpointConfiguration authzEndpointConfig) {

		// The getters read the config fields on every call rather than copying them, so they
		// reflect the sets held by that config object.
		return new JARAlgorithmSupport() {
			@Override
			public Set<JWSAlgorithm> supportedJWSAlgs() {
				// Null or empty sets lead ensureSupportedJOSEAlgorithm to reject every request
				// object of that kind.
				return authzEndpointConfig.requestJWSAlgs;
			}
			
			@Override
			public Set<JWEAlgorithm> supportedJWEAlgs() {
				return authzEndpointConfig.requestJWEAlgs;
			}
			
			@Override
			public Set<EncryptionMethod> supportedJWEEncs() {
				return authzEndpointConfig.requestJWEEncs;
			}
		};
	}


	/**
	 * Returns the supported JWS algorithms.
	 *
	 * @return The supported JWS algorithms.
	 */
	Set<JWSAlgorithm> supportedJWSAlgs();
	
	
	/**
	 * Returns the supported JWE algorithms.
	 *
	 * @return The supported JWE algorithms.
	 */
	Set<JWEAlgorithm> supportedJWEAlgs();
	
	
	/**
	 * Returns the supported JWE encryption methods.
	 *
	 * @return The supported JWE encs.
	 */
	Set<EncryptionMethod> supportedJWEEncs();
}
