package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import net.jcip.annotations.Immutable;

/**
 * Validated client metadata.
 */
@Immutable
public final class ValidatedClientMetadata {
	
	
	/**
	 * The OpenID Connect client metadata.
	 */
	private final OIDCClientMetadata metadata;
	
	
	/**
	 * The client JWK set, {@code null} if not provided.
	 */
	private final JWKSet jwkSet;
	
	
	/**
	 * Creates a new validated client metadata structure.
	 *
	 * @param metadata The OpenID Connect client metadata. Must not be
	 *                 {@code null}.
	 * @param jwkSet   The client JWK set, {@code null} if not
	 *                 provided.
	 */
	public ValidatedClientMetadata(final OIDCClientMetadata metadata, final JWKSet jwkSet) {
		// This check runs only with assertions enabled (-ea); otherwise a null metadata value is
		// stored silently.
		assert metadata != null;
		this.metadata = metadata;
		// Null is allowed here and means no JWK set was registered.
		this.jwkSet = jwkSet;
	}
	
	
	/**
	 * Returns the OpenID Connect client metadata.
	 *
	 * @return The client metadata.
	 */
	public OIDCClientMetadata getMetadata() {
		return metadata;
	}
	
	
	/**
	 * Returns the client JWK set.
	 *
	 * @return The client JWK set, {@code null} if not provided.
	 */
	public JWKSet getJWKSet() {
		return jwkSet;
	}
}
