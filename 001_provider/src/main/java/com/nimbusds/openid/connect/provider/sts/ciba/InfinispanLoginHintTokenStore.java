package com.nimbusds.openid.connect.provider.sts.ciba;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TID;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Login hint token store on an Infinispan cache. The cache is keyed by the
 * SHA-256 hash of the token, so the stored keys can't be used as tokens.
 */
@ThreadSafe
public class InfinispanLoginHintTokenStore implements LoginHintTokenStore {
	
	
	/**
	 * The name of the Infinispan cache for login hint tokens.
	 */
	public static final String CACHE_NAME = "op.loginHintTokenMap";
	
	
	/**
	 * The byte length of the generated tokens.
	 */
	static final int TOKEN_BYTE_LENGTH = 32;
	
	
	/**
	 * The secure random generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	
	/**
	 * The login hint tokens cache.
	 */
	private final Cache<LoginHintTokenKey, LoginHintTokenAuthorization> cache;
	
	
	/**
	 * Creates a new Infinispan based login hint token store. The cache
	 * gets a local default configuration if none is defined.
	 *
	 * @param cacheManager The Infinispan cache manager. Must not be
	 *                     {@code null}.
	 */
	public InfinispanLoginHintTokenStore(final EmbeddedCacheManager cacheManager) {
		
		if (cacheManager.getCacheConfiguration(CACHE_NAME) == null) {
			cacheManager.defineConfiguration(CACHE_NAME, new ConfigurationBuilder().build());
		}
		cache = cacheManager.getCache(CACHE_NAME);
		ProviderLoggers.MAIN.info("[OP0290] Started login hint token store with cache {}", CACHE_NAME);
	}
	
	
	/**
	 * Computes the key for the specified token.
	 */
	static LoginHintTokenKey computeKey(final String token, final @Nullable TID tenantID) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
			return new LoginHintTokenKey(Base64URL.encode(hash), tenantID);
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	@Override
	public String issue(final LoginHintTokenAuthorization authz, final long lifetimeSeconds, final @Nullable TID tenantID) {
		
		byte[] bytes = new byte[TOKEN_BYTE_LENGTH];
		SECURE_RANDOM.nextBytes(bytes);
		String token = Base64URL.encode(bytes).toString();
		cache.put(computeKey(token, tenantID), authz, lifetimeSeconds, TimeUnit.SECONDS);
		return token;
	}
	
	
	@Override
	public @Nullable LoginHintTokenAuthorization get(final String token, final @Nullable TID tenantID) {
		
		return cache.get(computeKey(token, tenantID));
	}
	
	
	@Override
	public void revoke(final String token, final @Nullable TID tenantID) {
		
		cache.remove(computeKey(token, tenantID));
	}
}
