package com.nimbusds.openid.connect.provider.dpop;

import com.codahale.metrics.Gauge;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProofUse;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.util.singleuse.AlreadyUsedException;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.Cache;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.eviction.EvictionStrategy;
import org.infinispan.eviction.EvictionType;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan based single use checker for DPoP proof JWTs.
 *
 * <p>Uses a cache with a default size and maximum duration based eviction to
 * ensure the total size of the replay cache remains sane.
 *
 * <p>Cache name: {@code op.dPoPJTICache}
 */
@ThreadSafe
public class InfinispanDPoPSingleUserChecker implements SingleUseChecker<DPoPProofUse> {


	/**
	 * The name of the DPoP JTI Infinispan cache.
	 */
	public static final String CACHE_NAME = "op.dPoPJTICache";


	/**
	 * The cache of used JWT identifiers (issuer and JTI hash keys).
	 */
	private final Cache<String,Long> cachedJTIs;


	/**
	 * Creates a new Infinispan based DPoP proof single use checker.
	 *
	 * @param cacheManager The Infinispan cache manager. Must not be
	 *                     {@code null}.
	 */
	public InfinispanDPoPSingleUserChecker(final EmbeddedCacheManager cacheManager) {
		
		// Define the cache configuration
		cacheManager.defineConfiguration(
			CACHE_NAME,
			new ConfigurationBuilder()
				.memory()
				.evictionStrategy(EvictionStrategy.REMOVE)
				.evictionType(EvictionType.COUNT)
				.size(100_000)
				.build());
		
		// The cache is fetched after its configuration is defined so it picks up the count-based
		// eviction capped at 100,000 entries; once full, older JTIs are removed and could be
		// accepted again before their max age.
		cachedJTIs = cacheManager.getCache(CACHE_NAME);

		// Monitoring
		MonitorRegistries
			.register("dPoP.numCachedJTIs", (Gauge<Integer>) cachedJTIs::size);
	}


	/**
	 * Composes the cache key for the specified object.
	 *
	 * @param dPoPProofUse The DPoP proof use.
	 *
	 * @return The cache key.
	 */
	static String composeKey(final DPoPProofUse dPoPProofUse) {

		// The key joins the issuer with the JTI hash, so the same JTI from two issuers is tracked
		// separately, while a hash keeps every key the same length whatever the JTI size.
		return dPoPProofUse.getIssuer().getValue()
			+ ":"
			+ computeSHA256(dPoPProofUse.getJWTID());
	}


	/**
	 * Computes the SHA-256 hash from the specified JWT ID (JTI).
	 *
	 * @param jti The JWT ID (JTI).
	 *
	 * @return The SHA-256 hash, Base64URL-encoded.
	 */
	static Base64URL computeSHA256(final JWTID jti) {

		final byte[] hash;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The JTI is hashed as UTF-8 bytes so the same string always yields the same key on
			// every node; a 32-byte digest encodes to 43 Base64URL characters.
			hash = md.digest(jti.getValue().getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is a required algorithm on every Java platform, so this is not expected to
			// happen; it is rethrown unchecked to keep the signature clean.
			throw new RuntimeException(e.getMessage(), e);
		}

		return Base64URL.encode(hash);
	}


	/**
	 * The atomic putIfAbsent both checks and records the JTI in one step, so two concurrent uses
	 * of the same proof cannot both pass. The entry lives for the proof's max age in seconds,
	 * after which the JTI is forgotten.
	 */
	@Override
	public void markAsUsed(final DPoPProofUse dPoPProofUse)
		throws AlreadyUsedException {

		// Timestamp now
		final long nowMS = new Date().getTime();

		// Store timestamp with max duration
		if (cachedJTIs.putIfAbsent(
				composeKey(dPoPProofUse),
				nowMS,
				dPoPProofUse.getMaxAge(),
				TimeUnit.SECONDS) != null) {

			throw new AlreadyUsedException("Detected jti replay");
		}
	}


	int getNumCachedEntries() {
		return cachedJTIs.size();
	}
}
