package com.nimbusds.openid.connect.provider.federation.trust;

import com.nimbusds.openid.connect.sdk.federation.trust.TrustChain;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import net.jcip.annotations.Immutable;

/**
 * Trusted federation client.
 */
@Immutable
public final class TrustedFederationClient {
	
	
	/**
	 * The trust chain resolved for the client.
	 */
	private final TrustChain trustChain;
	
	
	/**
	 * The OpenID Connect RP (client) metadata.
	 */
	private final OIDCClientMetadata clientMetadata;
	
	
	/**
	 * Creates a new trusted federation client instance.
	 *
	 * @param trustChain     The client trust chain. Must not be
	 *                       {@code null}.
	 * @param clientMetadata The OpenID Connect RP (client) metadata.
	 *                       Must not be {@code null}.
	 */
	public TrustedFederationClient(final TrustChain trustChain, final OIDCClientMetadata clientMetadata) {
		
		// Both fields are required; the checks are assertions and run only when assertions are
		// enabled.
		assert trustChain != null;
		this.trustChain = trustChain;
		
		assert clientMetadata != null;
		this.clientMetadata = clientMetadata;
	}
	
	
	/**
	 * Gets the trust chain resolved for the client.
	 *
	 * @return The trust chain.
	 */
	public TrustChain getTrustChain() {
		
		return trustChain;
	}
	
	
	/**
	 * Gets the OpenID Connect client metadata.
	 *
	 * @return The OpenID Connect client metadata.
	 */
	public OIDCClientMetadata getOIDCClientMetadata() {
		
		return clientMetadata;
	}
}
