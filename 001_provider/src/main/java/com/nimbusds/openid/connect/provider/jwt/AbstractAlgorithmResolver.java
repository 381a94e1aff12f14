package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

/**
 * Abstract JWS / JWE algorithm resolver.
 */
public abstract class AbstractAlgorithmResolver implements AlgorithmResolver {


	/**
	 * The OpenID Connect provider metadata.
	 */
	protected final OIDCProviderMetadata opMetadata;


	/**
	 * Creates a new abstract algorithm resolver.
	 *
	 * @param opMetadata The OpenID Connect provider metadata.
	 */
	public AbstractAlgorithmResolver(final OIDCProviderMetadata opMetadata) {

		// Checked only when assertions are enabled; otherwise a null metadata is stored and
		// surfaces later when a subclass reads it.
		assert opMetadata != null;

		this.opMetadata = opMetadata;
	}
}
