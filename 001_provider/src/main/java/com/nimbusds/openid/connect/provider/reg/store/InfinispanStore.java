/*
 * Stores OpenID Connect client registrations in an Infinispan cache keyed by client ID plus tenant
 * ID, next to two side caches for remote client JWK sets and request object claims. On write, the
 * secret is encoded through the client secret codec wrapper and the registration URI is dropped.
 * On read, the URI is recreated from the tenant issuer and then the secret is decoded, so callers
 * never see the stored form. Update and delete purge the side-cache entries tied to a client
 * before changing its registration. The constructor only keeps collaborators, so init must run
 * before any other method, since every cache, workaround and the codec are assigned there.
 */
package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.ClientInformationAppender;
import com.nimbusds.openid.connect.provider.reg.ClientRegistrationURIComposer;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.marshall.Marshaller;
import org.infinispan.commons.util.CloseableIterator;
import org.infinispan.context.Flag;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Client store based on Infinispan.
 */
@ThreadSafe
public class InfinispanStore implements TestableClientStore {
	
	
	/**
	 * Infinispan cache / map name for the client registrations.
	 */
	public static final String CLIENT_REG_MAP_NAME = "clients.registrationsMap";
	
	
	/**
	 * Infinispan cache name for remote client JWK sets.
	 */
	public static final String CLIENT_JWK_SET_CACHE_NAME = "clients.remoteJWKSetCache";
	
	
	/**
	 * The name of the Infinispan cache for remote client request object
	 * claims.
	 */
	public static final String CLIENT_REQUEST_OBJ_CACHE_NAME = "clients.remoteRequestJWTClaimsCache";
	
	
	/**
	 * The client registration URI composer.
	 */
	private final ClientRegistrationURIComposer uriComposer;
	
	
	/**
	 * The Infinispan cache manager.
	 */
	private final EmbeddedCacheManager cacheManager;
	
	
	/**
	 * The client registrations map.
	 */
	private Cache<ClientIDWithTID, OIDCClientInformation> registrationMap;
	
	
	/**
	 * The client JWK sets cache.
	 */
	private Cache<ClientIDWithTID, JWKSet> remoteJWKSetCache;
	
	
	/**
	 * The client request object claims cache.
	 */
	private Cache<RequestJWTURI, RequestJWTClaims> requestJWTClaimsCache;
	
	
	/**
	 * Clear support for the client registrations cache.
	 */
	private CacheWorkArounds<ClientIDWithTID, OIDCClientInformation> registrationMapWorkArounds;
	
	
	/**
	 * Clear support for the remote JWK set cache.
	 */
	private CacheWorkArounds<ClientIDWithTID, JWKSet> remoteJWKSetCacheWorkArounds;
	
	
	/**
	 * Clear support for the request object claims cache.
	 */
	private CacheWorkArounds<RequestJWTURI, RequestJWTClaims> remoteRequestJWTClaimsCacheWorkArounds;
	
	
	/**
	 * Client secret store codec wrapper.
	 */
	private ClientSecretCodecWrapper clientSecretStoreCodec;
	
	
	/**
	 * Keeps only the URI composer and cache manager, each rejected with a NullPointerException
	 * when null; no cache is touched until init.
	 */
	public InfinispanStore(final ClientRegistrationURIComposer uriComposer,
			       final EmbeddedCacheManager cacheManager) {
		
		this.uriComposer = Objects.requireNonNull(uriComposer);
		this.cacheManager = Objects.requireNonNull(cacheManager);
	}
	
	
	@Override
	public void init() {
		
		// Caches are looked up by name; the marshallability check runs before the workarounds,
		// resolvers and gauges are built, so a bad marshaller setup makes init throw before any
		// metric is registered.
		registrationMap = cacheManager.getCache(CLIENT_REG_MAP_NAME);
		
		remoteJWKSetCache = cacheManager.getCache(CLIENT_JWK_SET_CACHE_NAME);
		
		requestJWTClaimsCache = cacheManager.getCache(CLIENT_REQUEST_OBJ_CACHE_NAME);
		
		ensureClassesAreMarshallable();
		
		registrationMapWorkArounds = new CacheWorkArounds<>(registrationMap);
		remoteJWKSetCacheWorkArounds = new CacheWorkArounds<>(remoteJWKSetCache);
		remoteRequestJWTClaimsCacheWorkArounds = new CacheWorkArounds<>(requestJWTClaimsCache);
		
		// Entry count resolve strategies
		
		final EntryCountResolver regCountResolver = new EntryCountResolver(registrationMap);
		// One resolver per cache; its chosen strategy is logged below and its getCount method
		// backs the matching gauge, so counts are taken on each gauge read.
		final EntryCountResolver cachedJWKSetCountResolver = new EntryCountResolver(remoteJWKSetCache);
		final EntryCountResolver cachedRequestJWTCountResolver = new EntryCountResolver(requestJWTClaimsCache);
		
		ProviderLoggers.MAIN.info("[OP0135] Client registry entry count strategy: {}", regCountResolver.getStrategy());
		ProviderLoggers.MAIN.info("[OP0136] Client JWK set cache entry count strategy: {}", cachedJWKSetCountResolver.getStrategy());
		ProviderLoggers.MAIN.info("[OP0137] Request JWT cache entry count strategy: {}", cachedRequestJWTCountResolver.getStrategy());
		
		// Register entry count metrics
		
		MonitorRegistries.registerEntryCountGauge("clientStore.numRegistrations", regCountResolver::getCount);
		MonitorRegistries.registerEntryCountGauge("clientStore.numCachedRemoteJWKSets", cachedJWKSetCountResolver::getCount);
		MonitorRegistries.registerEntryCountGauge("clientStore.numCachedRemoteRequestObjects", cachedRequestJWTCountResolver::getCount);
		
		// Loaded last; until this runs, add, get, update and getAll would dereference a null codec
		// wrapper.
		clientSecretStoreCodec = ClientSecretCodecWrapper.load();
	}
	
	
	/**
	 * Builds one sample of each type these caches hold and asks the configured marshaller whether
	 * it can marshal it. Returns early when no marshaller is configured.
	 */
	private void ensureClassesAreMarshallable() throws StoreException {
		
		Marshaller marshaller = cacheManager.getCacheManagerConfiguration().serialization().marshaller();
		
		if (marshaller == null) {
			// No marshaller configured, skip the check
			return;
		}
		
		List<Object> testObjects = Arrays.asList(
				new ClientID("test-client"),
				new OIDCClientInformation(new ClientID("test-client"), new Date(), new OIDCClientMetadata(), new Secret()),
				new JWKSet(),
				new RequestJWTURI(URI.create("https://example.com/request.jwt")),
				new RequestJWTClaims(new ClientID("test-client"), new JWTClaimsSet.Builder().build(), "test", null, null)
		);
		
		try {
			for (Object o : testObjects) {
				if (! marshaller.isMarshallable(o)) {
					String msg = "Infinispan externalizer for " + o.getClass() + " not registered or incorrectly registered";
					Loggers.MAIN_LOG.fatal("[OP0160] {}", msg);
					throw new StoreException(msg);
				}
			}
		} catch (Exception e) {
			// A StoreException thrown inside the loop is rethrown as is; any other exception from
			// the marshaller is wrapped once.
			if (e instanceof StoreException) {
				throw (StoreException) e;
			}
			throw new StoreException(e.getMessage(), e);
		}
	}
	
	
	@Override
	public Cache<ClientIDWithTID, OIDCClientInformation> getClientRegistrationMap() {
		return registrationMap;
	}
	
	
	/**
	 * Copy of the client information with only the registration URI set to null; get and getAll
	 * rebuild it from the tenant issuer.
	 */
	private static OIDCClientInformation removeRegistrationURI(final OIDCClientInformation clientInfo) {
		return new OIDCClientInformation(
				clientInfo.getID(),
				clientInfo.getIDIssueDate(),
				clientInfo.getOIDCMetadata(),
				clientInfo.getSecret(),
				null,
				clientInfo.getRegistrationAccessToken());
	}
	
	
	/**
	 * Returns false without overwriting when the client ID is already registered for the tenant,
	 * since putIfAbsent returns the existing value. The remote JWK set is cached only after a
	 * successful insert.
	 */
	@Override
	public boolean add(final OIDCClientInformation info,
			   final JWKSet remoteClientJWKSet,
			   final TenantContext tenantCtx) {
		
		// Encode secret via SPI (if any)
		OIDCClientInformation infoToStore = clientSecretStoreCodec.encodeClientSecret(info, tenantCtx);
		
		// The registration URI is not stored, it is recreated on retrieval
		infoToStore = removeRegistrationURI(infoToStore);
		
		registrationMapWorkArounds.clearCacheIfStateless();
		
		ClientIDWithTID key = new ClientIDWithTID(infoToStore.getID(), tenantCtx.getTenantID());
		
		if (registrationMap.putIfAbsent(key, infoToStore) != null) {
			return false;
		}
		
		if (remoteClientJWKSet != null) {
			remoteJWKSetCache.putForExternalRead(key, remoteClientJWKSet);
		}
		
		return true;
	}
	
	
	/**
	 * The map may hold no entry for the key; decodeClientSecret returns a null input unchanged.
	 * URI recreation comes before decoding, so the decoded copy keeps the rebuilt URI.
	 */
	@Override
	public OIDCClientInformation get(final ClientID clientID, final TenantContext tenantCtx) {
		
		registrationMapWorkArounds.clearCacheIfStateless();
		
		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantCtx.getTenantID());
		
		OIDCClientInformation info = registrationMap.get(key);
		
		// Recreate the registration URI
		info = uriComposer.recreateURI(info, tenantCtx.getIssuer());
		
		// Decode secret via SPI (if any)
		return clientSecretStoreCodec.decodeClientSecret(info, tenantCtx);
	}
	
	
	/**
	 * Walks registrations of every tenant. An entry stored with a null tenant ID is appended for
	 * any tenant context, while an entry with a tenant ID is appended only when it equals the
	 * context's tenant. Secrets are decoded only for appended entries; the iterator is closed
	 * after the loop.
	 */
	@Override
	public void getAll(final TenantContext tenantCtx, final ClientInformationAppender appender) {
		
		registrationMapWorkArounds.clearCacheIfStateless();
		
		CloseableIterator<Map.Entry<ClientIDWithTID, OIDCClientInformation>> it = registrationMap.entrySet().iterator();
		
		while (it.hasNext()) {
			
			Map.Entry<ClientIDWithTID, OIDCClientInformation> entry = it.next();
			
			TID tenantID = entry.getKey().getTenantID();
			OIDCClientInformation info = entry.getValue();
			
			// Recreate the registration URI
			info = uriComposer.recreateURI(info, tenantCtx.getIssuer());
			
			if (tenantID != null) {
				if (tenantID.equals(tenantCtx.getTenantID())) {
					// Decode secret via SPI (if any)
					info = clientSecretStoreCodec.decodeClientSecret(info, tenantCtx);
					
					appender.append(info);
				}
			} else {
				// Decode secret via SPI (if any)
				info = clientSecretStoreCodec.decodeClientSecret(info, tenantCtx);
				
				appender.append(info);
			}
		}
		
		it.close();
	}
	
	
	/**
	 * The side caches are purged before replace because deleteCachedRequestJWTClaims reads the
	 * request URIs from the still-stored registration; after replace it would see the new URIs and
	 * leave the old claims cached. The purge happens even when replace then returns false for an
	 * unregistered client.
	 */
	@Override
	public boolean update(final OIDCClientInformation info, final @Nullable JWKSet remoteClientJWKSet, final TenantContext tenantCtx) {
		
		ClientIDWithTID key = new ClientIDWithTID(info.getID(), tenantCtx.getTenantID());
		
		OIDCClientInformation infoToStore = clientSecretStoreCodec.encodeClientSecret(info, tenantCtx);
		infoToStore = removeRegistrationURI(infoToStore);
		
		// Remove existing cached remote JWK set and request JWT claims if any
		deleteCachedJWKSet(info.getID(), tenantCtx);
		deleteCachedRequestJWTClaims(info.getID(), tenantCtx.getTenantID());
		
		registrationMapWorkArounds.clearCacheIfStateless();
		
		if (registrationMap.replace(key, infoToStore) == null) {
			return false;
		}
		
		if (remoteClientJWKSet != null) {
			remoteJWKSetCache.putForExternalRead(key, remoteClientJWKSet);
		}
		
		return true;
	}
	
	
	/**
	 * Starts from the stored entry, whose secret is still in encoded form, keeps its issue date,
	 * metadata and access token, and swaps in the new secret with no URI. A null secret passes
	 * through encodeClientSecret unchanged, so the client is stored without a secret. Returns
	 * false only when no registration exists.
	 */
	@Override
	public boolean updateClientSecret(final ClientID clientID, final @Nullable Secret secret, final TenantContext tenantCtx) {
		
		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantCtx.getTenantID());
		
		registrationMapWorkArounds.clearCacheIfStateless();
		
		OIDCClientInformation info = registrationMap.get(key);
		if (info == null) {
			return false;
		}
		
		info = new OIDCClientInformation(
				clientID,
				info.getIDIssueDate(),
				info.getOIDCMetadata(), secret, null,
				info.getRegistrationAccessToken());
		
		OIDCClientInformation infoToStore = clientSecretStoreCodec.encodeClientSecret(info, tenantCtx);
		
		registrationMap.put(key, infoToStore);
		
		return true;
	}
	
	
	/**
	 * Side caches are purged first, for the same reason as in update: the request URI list comes
	 * from the registration that is about to be removed.
	 */
	@Override
	public boolean delete(final ClientID clientID, final TenantContext tenantCtx) {
		
		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantCtx.getTenantID());
		
		// Delete any cached remote JWK set and request JWT claims
		
		deleteCachedJWKSet(clientID, tenantCtx);
		deleteCachedRequestJWTClaims(clientID, tenantCtx.getTenantID());
		
		registrationMapWorkArounds.clearCacheIfStateless();
		
		return registrationMap.remove(key) != null;
	}
	
	
	/**
	 * Nothing is cached for a client ID not registered under the tenant.
	 */
	@Override
	public void cacheJWKSet(final ClientID clientID, final JWKSet jwkSet, final TenantContext tenantCtx) {
		
		// Add the remote JWK set only if the client is registered
		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantCtx.getTenantID());
		
		if (! registrationMap.containsKey(key)) {
			return;
		}
		
		remoteJWKSetCache.put(key, jwkSet);
	}
	
	
	@Override
	public JWKSet getCachedJWKSet(final ClientID clientID, final TenantContext tenantCtx) {
		
		remoteJWKSetCacheWorkArounds.clearCacheIfStateless();
		
		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantCtx.getTenantID());
		return remoteJWKSetCache.get(key);
	}
	
	
	@Override
	public void deleteCachedJWKSet(final ClientID clientID, final TenantContext tenantCtx) {
		
		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantCtx.getTenantID());
		remoteJWKSetCache.getAdvancedCache()
				.withFlags(Flag.IGNORE_RETURN_VALUES)
				.remove(key);
	}
	
	
	/**
	 * A negative lifetime is checked against the registry; for a non-negative one the claims are
	 * cached whatever the registration state. The lifetime is passed to Infinispan as the entry
	 * lifespan in seconds.
	 */
	@Override
	public void cacheRequestJWTClaims(final URI requestURI,
					  final RequestJWTClaims requestJWTClaims,
					  final long lifetimeSeconds) {
		
		// With a negative lifetime add the request obj claims only if the client is registered
		ClientIDWithTID key = new ClientIDWithTID(requestJWTClaims.getClientID(), requestJWTClaims.getTenantID());
		
		if (lifetimeSeconds < 0 && ! registrationMap.containsKey(key)) {
			return;
		}
		
		requestJWTClaimsCache.put(new RequestJWTURI(requestURI), requestJWTClaims, lifetimeSeconds, TimeUnit.SECONDS);
	}
	
	
	/**
	 * A hit is returned only when the fragments agree: both absent, or the request URI fragment
	 * equal to the stored one. For example, a request URI ending in #v2 against claims stored with
	 * fragment v1, or a URI without a fragment against claims that carry one, yields null.
	 */
	@Override
	public RequestJWTClaims getCachedRequestJWTClaims(final URI requestURI) {
		
		RequestJWTURI key = new RequestJWTURI(requestURI);
		
		remoteRequestJWTClaimsCacheWorkArounds.clearCacheIfStateless();
		
		RequestJWTClaims value = requestJWTClaimsCache.get(key);
		
		if (value == null) {
			return null;
		}
		
		if (requestURI.getFragment() == null && value.getFragment() == null) {
			// done
			return value;
		}
		
		if (requestURI.getFragment() != null && requestURI.getFragment().equals(value.getFragment())) {
			// done
			return value;
		}
		
		// Fragment mismatch
		return null;
	}
	
	
	/**
	 * Goes through getCachedRequestJWTClaims, so a fragment mismatch returns null and leaves the
	 * cached entry in place.
	 */
	@Override
	public RequestJWTClaims removeCachedRequestJWTClaims(final URI requestURI) {
		
		RequestJWTClaims jwtClaimsSet = getCachedRequestJWTClaims(requestURI);
		
		if (jwtClaimsSet == null) {
			return null;
		}
		
		RequestJWTURI key = new RequestJWTURI(requestURI);
		requestJWTClaimsCache.remove(key);
		return jwtClaimsSet;
	}
	
	
	/**
	 * Removes the request object claims cached under each request URI in the client's registered
	 * metadata; does nothing when the client is not registered or has no request URIs.
	 * IGNORE_RETURN_VALUES spares fetching the removed values.
	 */
	@Override
	public void deleteCachedRequestJWTClaims(final ClientID clientID, final @Nullable TID tenantID) {
		
		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantID);
		OIDCClientInformation info = registrationMap.get(key);
		
		if (info == null || info.getOIDCMetadata().getRequestObjectURIs() == null) {
			return;
		}
		
		for (URI requestURI: info.getOIDCMetadata().getRequestObjectURIs()) {
			RequestJWTURI uriKey = new RequestJWTURI(requestURI);
			requestJWTClaimsCache.getAdvancedCache()
					.withFlags(Flag.IGNORE_RETURN_VALUES)
					.remove(uriKey);
		}
	}
	
	
	/**
	 * With a tenant ID, registrations and JWK sets are removed by key tenant, while request
	 * claims, keyed by URI, are filtered through their values' tenant ID. With null, all three
	 * caches are emptied for every tenant.
	 */
	@Override
	public void clear(@Nullable final TID tenantID) {
		
		final boolean isMultiTenant = tenantID != null;
		
		if (isMultiTenant) {
			registrationMap
					.keySet()
					.removeIf(key -> tenantID.equals(key.getTenantID()));
			remoteJWKSetCache
					.keySet()
					.removeIf(key -> tenantID.equals(key.getTenantID()));
			requestJWTClaimsCache
					.values()
					.removeIf(claims -> tenantID.equals(claims.getTenantID()));
		} else {
			registrationMap.clear();
			remoteJWKSetCache.clear();
			requestJWTClaimsCache.clear();
		}
	}
	
	
	/**
	 * The cache manager is supplied from outside and is not stopped here.
	 */
	@Override
	public void shutdown() {
		// do nothing
	}
}
