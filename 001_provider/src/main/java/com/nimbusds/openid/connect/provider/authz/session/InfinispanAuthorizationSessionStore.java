package com.nimbusds.openid.connect.provider.authz.session;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.tenants.manager.TID;

import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.marshall.AdvancedExternalizer;
import org.infinispan.commons.marshall.Marshaller;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan authorisation session store.
 */
@ThreadSafe
public class InfinispanAuthorizationSessionStore implements AuthorizationSessionStore {
	
	
	/**
	 * The name of the Infinispan authentication session cache.
	 */
	public static final String AUTH_SESSION_MAP_NAME = "op.authSessionMap";
	
	
	/**
	 * The name of the Infinispan consent session cache.
	 */
	public static final String CONSENT_SESSION_MAP_NAME = "op.consentSessionMap";
	
	
	/**
	 * The Infinispan cache for authentication sessions.
	 */
	private final Cache<String, AuthenticationSession> authSessionCache;
	
	
	/**
	 * The Infinispan cache for consent sessions.
	 */
	private final Cache<String, ConsentSession> consentSessionCache;
	
	
	/**
	 * The entry count resolver for the authentication session cache.
	 */
	private final EntryCountResolver authSessionCountResolver;
	
	
	/**
	 * The entry count resolver for the consent session cache.
	 */
	private final EntryCountResolver consentSessionCountResolver;
	
	
	/**
	 * The cache work arounds for the authentication session cache.
	 */
	private final CacheWorkArounds<String, AuthenticationSession> authSessionCacheWorkArounds;
	
	
	/**
	 * The cache work arounds for the consent session cache.
	 */
	private final CacheWorkArounds<String, ConsentSession> consentSessionCacheWorkArounds;
	
	
	/**
	 * Creates a new Infinispan authorisation session store.
	 *
	 * @param cacheManager The Infinispan embedded cache manager. 
	 *                     Must be started. Must not be {@code null}.
	 */
	public InfinispanAuthorizationSessionStore(final EmbeddedCacheManager cacheManager) {
	
		// Externalizers must be registered before the caches are obtained and before the
		// marshallability check, otherwise the check below cannot see them.
		registerExternalizers(cacheManager);
		
		// Locate the caches
		authSessionCache = cacheManager.getCache(AUTH_SESSION_MAP_NAME);
		consentSessionCache = cacheManager.getCache(CONSENT_SESSION_MAP_NAME);
		
		// Check that the AuthorizationSession classes are marshallable after
		// any registration of marshalling externalisers
		ensureClassesAreMarshallable(cacheManager);
		
		// Work arounds for specific cache types
		authSessionCacheWorkArounds = new CacheWorkArounds<>(authSessionCache);
		consentSessionCacheWorkArounds = new CacheWorkArounds<>(consentSessionCache);
		
		authSessionCountResolver = new EntryCountResolver(authSessionCache);
		consentSessionCountResolver = new EntryCountResolver(consentSessionCache);
		ProviderLoggers.MAIN.info("[OP2171] Authentication session entry count strategy: {}", authSessionCountResolver.getStrategy());
		ProviderLoggers.MAIN.info("[OP2172] Consent session entry count strategy: {}", consentSessionCountResolver.getStrategy());
	}
	
	
	/**
	 * Registers the AuthorizationSession externalizer under id 10301 unless an externalizer of
	 * that type is already configured under that id, so an XML registration is kept rather than
	 * replaced.
	 */
	private static void registerExternalizers(final EmbeddedCacheManager cacheManager) {
		
		Map<Integer, AdvancedExternalizer<?>> exts = cacheManager.getCacheManagerConfiguration().serialization().advancedExternalizers();
		
		// A different externalizer type under the same id is overwritten, not kept.
		if (exts.get(10301) instanceof AuthorizationSessionExternalizer) {
			Loggers.MAIN_LOG.info("[OP2173] Infinispan externalizer for AuthorizationSession already registered via XML");
		} else {
			exts.put(10301, new AuthorizationSessionExternalizer());
			Loggers.MAIN_LOG.info("[OP2174] Registered Infinispan externalizer for AuthorizationSession programmatically");
		}
	}
	
	
	/**
	 * Marshals nothing; it only asks the configured marshaller whether a sample authentication
	 * session could be marshalled, and fails startup with a StoreException if not.
	 */
	private static void ensureClassesAreMarshallable(final EmbeddedCacheManager cacheManager)
		throws StoreException 
	{
		Marshaller marshaller = cacheManager.getCacheManagerConfiguration().serialization().marshaller();
		
		// With no marshaller configured the check is skipped and startup continues.
		if (marshaller == null) {
			// No marshaller configured - skip check
			return;
		}
		
		try {
			// The sample session only needs to be a real instance; its request values are
			// arbitrary, and the nulls leave the optional parts unset.
			AuthorizationSession testObj = new AuthenticationSession(
				null,
				new TID(),
				new AuthenticationRequest.Builder(
					new ResponseType("code"),
					new Scope("openid"),
					new ClientID("123"),
					URI.create("https://example.com/cb"))
					.build(),
				null,
				null,
				null,
				null);
			
			if (! marshaller.isMarshallable(testObj)) {
				String msg = "Infinispan externalizer for AuthorizationSession not registered or incorrectly registered";
				Loggers.MAIN_LOG.fatal("[OP2175] {}", msg);
				throw new StoreException(msg);
			}
			
		} catch (Exception e) {
			
			// Our own StoreException is rethrown as is, so its message is not wrapped a second
			// time.
			if (e instanceof StoreException) {
				throw (StoreException)e;
			}
			
			throw new StoreException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Initialises this authorisation session store.
	 */
	@Override
	public void init() {
	
		// One gauge reports the sum of both caches, so authentication and consent sessions are
		// counted together.
		MonitorRegistries.registerEntryCountGauge(
			"authzSessionStore.numSessions",
			() ->authSessionCountResolver.getCount() + consentSessionCountResolver.getCount());
	}
	
	
	@Override
	public void putAuthenticationSession(final SID sid,
					     final AuthenticationSession authenticationSession,
					     final Duration lifespan) {
		// The lifespan is passed in milliseconds, so 90 seconds stays 90 seconds.
		authSessionCache.put(sid.toString(), authenticationSession, lifespan.toMillis(), TimeUnit.MILLISECONDS);
	}
	
	
	@Nullable
	@Override
	public AuthenticationSession getAuthenticationSession(final SID sid) {
		// Runs before every read or remove, but never before a put.
		authSessionCacheWorkArounds.clearCacheIfStateless();
		return authSessionCache.get(sid.toString());
	}
	
	
	@Nullable
	@Override
	public AuthenticationSession removeAuthenticationSession(final SID sid) {
		authSessionCacheWorkArounds.clearCacheIfStateless();
		return authSessionCache.remove(sid.toString());
	}
	
	
	@Override
	public void putConsentSession(final SID sid, 
				      final ConsentSession consentSession,
				      final Duration lifespan) {
		consentSessionCache.put(sid.toString(), consentSession, lifespan.toMillis(), TimeUnit.MILLISECONDS);
	}
	
	
	@Nullable
	@Override
	public ConsentSession getConsentSession(final SID sid) {
		consentSessionCacheWorkArounds.clearCacheIfStateless();
		return consentSessionCache.get(sid.toString());
	}
	
	
	@Nullable
	@Override
	public ConsentSession removeConsentSession(final SID sid) {
		consentSessionCacheWorkArounds.clearCacheIfStateless();
		return consentSessionCache.remove(sid.toString());
	}
}
