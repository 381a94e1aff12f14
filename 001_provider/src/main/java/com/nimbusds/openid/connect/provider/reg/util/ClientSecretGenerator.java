package com.nimbusds.openid.connect.provider.reg.util;

import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.openid.connect.provider.reg.PreferredClientSecret;

import java.util.Date;

import net.jcip.annotations.ThreadSafe;

/**
 * Shared secret generator.
 */
@ThreadSafe
public class ClientSecretGenerator {
	
	
	/**
	 * The intrinsic client secret lifetime (hours).
	 */
	private final long lifetime;
	
	
	/**
	 * Creates a new client secret generator.
	 *
	 * @param lifetime The secret lifetime. If zero or negative no
	 *                 expiration is applied.
	 */
	public ClientSecretGenerator(final long lifetime) {
		// Lifetime is in hours; zero or negative disables expiration.
		this.lifetime = lifetime;
	}
	
	
	/**
	 * Provisions the specified client secret with an expiration date
	 * based on the configured secret lifetime.
	 *
	 * @param secret The client secret. Must not be {@code null}.
	 * @param now    The current time. Must not be {@code null}.
	 *
	 * @return The provisioned client secret.
	 */
	public Secret provisionWithExpiration(final Secret secret, final Date now) {
		
		// A null expiration date means the secret never expires.
		Date expDate = null;
		
		if (lifetime > 0) {
			// Hours to milliseconds: 24 hours gives 24 * 3600 * 1000 = 86400000 ms after now. The
			// product is computed as long, so large lifetimes do not overflow int.
			expDate = new Date(now.getTime() + (lifetime * 3600 * 1000));
		}
		
		return new Secret(secret.getValue(), expDate);
	}
	
	
	/**
	 * Provisions the specified preferred client secret with an
	 * expiration date based on the configured secret lifetime.
	 *
	 * @param preferredSecret The preferred client secret. Must not be
	 *                        {@code null}.
	 * @param now             The current time. Must not be
	 *                        {@code null}.
	 *
	 * @return The provisioned preferred client secret.
	 */
	public PreferredClientSecret provisionWithExpiration(final PreferredClientSecret preferredSecret, final Date now) {
		
		// The cast selects the Secret overload; without it the call would recurse into this
		// method.
		Secret secret = provisionWithExpiration((Secret)preferredSecret, now);
		
		// Rebuilt as a PreferredClientSecret so the caller keeps the preferred type with the new
		// expiration.
		return new PreferredClientSecret(secret.getValue(), secret.getExpirationDate());
	}
	
	
	/**
	 * Generates a new random client secret.
	 *
	 * @param bitLength The secret length in bits.
	 * @param now       The current time. Must not be {@code null}.
	 *
	 * @return The generated client secret.
	 */
	public Secret generate(final int bitLength, final Date now) {
		
		// The bit length is converted to bytes for the random secret, then expiration is applied
		// as for any other secret.
		return provisionWithExpiration(new Secret(ByteUtils.byteLength(bitLength)), now);
	}
}
