/*
 * Checks that the reaper removes expired federation clients from the Infinispan index and passes
 * each one's client ID to a deletion callback. A client registered without a client ID is deleted
 * under its entity ID turned into a client ID. A client whose expiry is still ahead is kept.
 */
package com.nimbusds.openid.connect.provider.federation.reg.store;


import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.Test;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClient;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.tenants.manager.SingleTenantResolver;
import com.nimbusds.tenants.manager.Tenant;


/**
 * The reaper deletes expired federation clients, also those registered
 * under their entity ID (no separate client ID), and keeps the others.
 */
public class FederationClientReaperTest {


	@Test
	public void reapsExpiredClientsByClientIDOrEntityID() throws Exception {

		try (DefaultCacheManager cm = new DefaultCacheManager()) {
			// Defines the cache under the index's map name before the index is built, so the index
			// opens a configured cache in this bare manager.
			cm.defineConfiguration(InfinispanFederationClientIndex.MAP_NAME, new ConfigurationBuilder().build());
			InfinispanFederationClientIndex index = new InfinispanFederationClientIndex(cm);
			EntityID ta = new EntityID("https://ta.example.com"), auto = new EntityID("https://rp1.example.com");
			Instant now = Instant.now();
			// An automatic client with a null client ID, registered 120 s ago and expired 30 s
			// ago; its deletion must arrive as auto.toClientID().
			index.add(new FederationClient(auto, ta, ClientRegistrationType.AUTOMATIC, null, now.minusSeconds(120), now.minusSeconds(30), null), null);
			index.add(new FederationClient(new EntityID("https://rp2.example.com"), ta, ClientRegistrationType.EXPLICIT, new ClientID("c2"),
				now.minusSeconds(120), now.minusSeconds(30), null), null);
			// This client expires 60 s from now, so neither reaping pass may remove it.
			index.add(new FederationClient(new EntityID("https://rp3.example.com"), ta, ClientRegistrationType.AUTOMATIC, null, now, now.plusSeconds(60), null), null);

			Set<ClientID> deleted = new HashSet<>();
			// The callback records client IDs instead of deleting anything, so the test can
			// compare exactly what was reaped.
			FederationClientReaper reaper = new FederationClientReaper(index, (clientID, tenantCtx) -> deleted.add(clientID),
				new SingleTenantResolver(new Tenant(new Properties())));
			try {
				// Two expired clients are reaped. The second pass returns 0, showing the reaped
				// entries left the index.
				assertEquals(2, reaper.reapExpired());
				assertEquals(Set.of(auto.toClientID(), new ClientID("c2")), deleted);
				assertEquals(0, reaper.reapExpired());
			} finally {
				// shutdown runs in finally so the reaper is stopped even when an assertion fails.
				reaper.shutdown();
			}
		}
	}
}
