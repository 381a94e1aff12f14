// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore.expended;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.infinispan.Cache;


/**
 * Registry of expended one-time token identifiers (such as the "jti" of
 * client authentication JWTs), shared through an Infinispan cache. An
 * entry is kept until the expiration time of its token.
 */
public class ExpendedTokenRegistry {

	private final Cache<String, Long> cache;


	public ExpendedTokenRegistry(final Cache<String, Long> cache) {
		this.cache = Objects.requireNonNull(cache);
	}


	/**
	 * Marks a token identifier as expended.
	 *
	 * @param id  The identifier, should be qualified by its issuer or
	 *            client. Must not be {@code null}.
	 * @param exp The expiration time of the token, {@code null} for one
	 *            hour from now.
	 *
	 * @return {@code true} if newly marked, {@code false} if it was
	 *         already expended.
	 */
	public boolean markExpended(final String id, final Instant exp) {
		long now = System.currentTimeMillis();
		long until = exp != null ? exp.toEpochMilli() : now + 3_600_000L;
		long lifespan = Math.max(1000L, until - now);
		return cache.putIfAbsent(id, until, lifespan, TimeUnit.MILLISECONDS) == null;
	}


	/** Returns {@code true} if the identifier is expended. */
	public boolean isExpended(final String id) {
		return cache.containsKey(id);
	}
}
