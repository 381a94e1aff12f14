/*
 * Keeps up to two federation client records for each entity ID and tenant, stored under keys that
 * differ only in slot number 1 or 2. add fills the first free slot and, once both are taken,
 * overwrites one of them, while get and delete always touch both slots. getAll, expire and clear
 * scan or remove entries across the whole map. add, get and delete call clearCacheIfStateless
 * before touching keys, but the scanning methods do not.
 */
package com.nimbusds.openid.connect.provider.federation.reg.store;

import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClient;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.context.Flag;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan backed federation client entity index.
 *
 * <p>Cache map name: {@code federation.registrationsMap}
 */
public class InfinispanFederationClientIndex implements FederationClientIndex {


	/**
	 * The name of the federation registrations Infinispan map.
	 */
	public static final String MAP_NAME = "federation.registrationsMap";


	/**
	 * The federation registrations Infinispan map.
	 */
	private final Cache<EntityIDKey, FederationClient> map;


	/**
	 * Infinispan map work-arounds.
	 */
	private final CacheWorkArounds<EntityIDKey, FederationClient> mapWorkArounds;


	/**
	 * Creates a new Infinispan backed federation client entity index.
	 *
	 * @param cacheManager The Infinispan cache manager. Must not be
	 *                      {@code null}.
	 */
	public InfinispanFederationClientIndex(final EmbeddedCacheManager cacheManager) {

		assert cacheManager != null;
		map = cacheManager.getCache(MAP_NAME);
		mapWorkArounds = new CacheWorkArounds<>(map);
	}


	@Override
	public void add(final FederationClient client, @Nullable final TID tenantID) {

		mapWorkArounds.clearCacheIfStateless();

		// putIfAbsent claims slot 1 only when it is free, so a record already there is never
		// overwritten at this step.
		EntityIDKey candidateKey1 = new EntityIDKey(client.getEntityID(), 1, tenantID);
		FederationClient existingClient1 = map.putIfAbsent(candidateKey1, client);

		if (existingClient1 == null) {
			// Client 1 stored, job done
			return;
		}

		EntityIDKey candidateKey2 = new EntityIDKey(client.getEntityID(), 2, tenantID);
		FederationClient existingClient2 = map.putIfAbsent(candidateKey2, client);

		if (existingClient2 == null) {
			// Client 2 stored, job done
			return;
		}

		// Need to replace older one
		FederationClient leastRecent = FederationClient.selectLeastRecentlyIssued(existingClient1, existingClient2);
		EntityIDKey key;
		// Reference comparison maps the returned record back to its slot; any result that is not
		// existingClient1 sends the new record to slot 2.
		if (leastRecent == existingClient1) {
			key = candidateKey1;
		} else {
			key = candidateKey2;
		}
		// Unlike the earlier steps this put overwrites unconditionally, so only two records per
		// entity and tenant ever remain.
		map.put(key, client);
	}


	@Override
	public Set<FederationClient> get(final EntityID entityID, @Nullable final TID tenantID) {

		Set<FederationClient> clients = new HashSet<>();

		mapWorkArounds.clearCacheIfStateless();

		// Slot numbers run 1 to 2, so the set holds zero to two records and is empty when the
		// entity is unknown.
		for (int i=1; i<=2; i++) {
			final FederationClient client = map.get(new EntityIDKey(entityID, i, tenantID));
			if (client != null) {
				clients.add(client);
			}
		}
		return clients;
	}


	@Override
	public @Nullable ClientRegistrationType getFederationClientRegistrationType(final EntityID entityID, @Nullable final TID tenantID) {

		// Returns the type of whichever record the HashSet yields first, or null when no slot
		// holds a record.
		for (FederationClient client: get(entityID, tenantID)) {
			return client.getRegistrationType();
		}
		return null;
	}


	@Override
	public void getAll(final Consumer<FederationClient> consumer,  @Nullable final TID tenantID) {

		map.forEach((key, value) -> {
			// A null tenant ID passes every entry, across all tenants.
			if (tenantID == null) {
				consumer.accept(value);
			} else if (tenantID.equals(key.getTenantID())) {
				consumer.accept(value);
			}
		});
	}


	@Override
	public void expire(final BiConsumer<TID, FederationClient> expiredConsumer) {

		Instant now = Instant.now();
		// The consumer is called before the entry is removed, and the remove skips returning the
		// old value.
		map.forEach((key, client) -> {
			if (client.isExpired(now)) {
				expiredConsumer.accept(key.getTenantID(), client);
				// Remove expired entry
				map.getAdvancedCache().withFlags(Flag.IGNORE_RETURN_VALUES).remove(key);
			}
		});
	}


	@Override
	public boolean delete(final EntityID entityID, @Nullable final TID tenantID) {

		mapWorkArounds.clearCacheIfStateless();

		// Both slots are removed, and the result is true if either one held a record.
		FederationClient client1 = map.remove(new EntityIDKey(entityID, 1, tenantID));
		FederationClient client2 = map.remove(new EntityIDKey(entityID, 2, tenantID));
		return client1 != null || client2 != null;
	}
	
	
	@Override
	public void clear(@Nullable final TID tenantID) {

		// NOTE: In the case of a multi-tenant deploy we only clear the tenant data
		final boolean isMultiTenant = tenantID != null;

		// A non-null tenant removes only matching keys, while null empties the whole map,
		// including other tenants' entries.
		if (isMultiTenant) {
			map.keySet().removeIf(key -> tenantID.equals(key.getTenantID()));
		} else {
			// Assume single tenant, clear everything
			map.clear();
		}
	}
}
