/*
 * Round-trips the DynamoDB item transformers of the provider's stores: entry to Item, Item through
 * DynamoDB's attribute-value map, then back to an Infinispan entry. roundTrip checks the hash,
 * range and TTL attributes on the written item and that the key comes back unchanged. The tests
 * then compare values by their JSON forms and check created time, lifespan and the "ttl" epoch
 * seconds. Multi-tenant runs switch TenantManager's static flag and always reset it to false in a
 * finally block, so later tests see single-tenant mode.
 */
package com.nimbusds.openid.connect.provider.common.persistence;

import static org.junit.jupiter.api.Assertions.*;
import static com.nimbusds.openid.connect.provider.common.persistence.PersistenceFixtures.*;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.ItemUtils;
import org.junit.jupiter.api.Test;

import com.nimbusds.common.id.SID;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;
import com.nimbusds.openid.connect.provider.authz.session.persistence.dynamodb.AuthenticationSessionTransformer;
import com.nimbusds.openid.connect.provider.authz.session.persistence.dynamodb.ConsentSessionTransformer;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestRecipient;
import com.nimbusds.openid.connect.provider.ciba.queue.PendingCIBARequest;
import com.nimbusds.openid.connect.provider.ciba.queue.persistence.dynamodb.PendingCIBARequestTransformer;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClient;
import com.nimbusds.openid.connect.provider.federation.reg.store.EntityIDKey;
import com.nimbusds.openid.connect.provider.federation.reg.store.persistence.dynamodb.FederationClientTransformer;
import com.nimbusds.openid.connect.provider.reg.access.persistence.dynamodb.ExpendedRegistrationTokensTransformer;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTURI;
import com.nimbusds.openid.connect.provider.reg.store.persistence.dynamodb.OIDCClientInformationTransformer;
import com.nimbusds.openid.connect.provider.reg.store.persistence.dynamodb.RemoteJWKSetTransformer;
import com.nimbusds.openid.connect.provider.reg.store.persistence.dynamodb.RemoteRequestJWTTransformer;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenAuthorization;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenKey;
import com.nimbusds.openid.connect.provider.sts.ciba.persistence.dynamodb.LoginHintTokenTransformer;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;


/**
 * DynamoDB item transformers: toItem, the item through DynamoDB's attribute
 * value form (as PutItem / GetItem carry it), then toInfinispanEntry.
 */
class DynamoDBTransformersTest {


	/**
	 * Keeps the written item, so tests can read its ttl attribute, together with the entry read
	 * back from it.
	 */
	record Trip<K,V>(Item item, InfinispanEntry<K,V> out) {}


	/**
	 * Runs the write and read paths of one transformer under one TTL setting and returns both
	 * sides for further checks.
	 */
	static <K,V> Trip<K,V> roundTrip(final DynamoDBItemTransformer<K,V> t, final boolean ttl, final InfinispanEntry<K,V> e) {
		// init must come before toItem: the lambda is the transformer's configuration and answers
		// only whether TTL is on.
		t.init(() -> ttl);
		Item item = t.toItem(e);
		PrimaryKeyValue pk = t.resolvePrimaryKey(e.getKey());
		// The hash key attribute must hold the same value that resolvePrimaryKey and
		// resolveHashKey give for the entry's key.
		assertEquals(pk.hashKeyValue(), item.getString(t.getHashKeyAttributeName()));
		assertEquals(pk.hashKeyValue(), t.resolveHashKey(e.getKey()));
		// Only tables with a range key are checked for one.
		if (t.getRangeKeyAttributeName() != null) {
			assertEquals(pk.rangeKeyValue(), item.getString(t.getRangeKeyAttributeName()));
		}
		// TTL: epoch seconds of the expiry, only when enabled
		if (t.getTTLAttributeName() != null) {
			// The TTL attribute must be present exactly when TTL is enabled; the table name
			// identifies the failing transformer.
			assertEquals(ttl, item.hasAttribute(t.getTTLAttributeName()), t.getTableName());
		}
		// Converting to attribute values and back gives the item the value types a GetItem
		// response would carry, not the in-memory types toItem used.
		InfinispanEntry<K,V> out = t.toInfinispanEntry(ItemUtils.toItem(ItemUtils.toAttributeValues(item)));
		assertEquals(e.getKey(), out.getKey());
		return new Trip<>(item, out);
	}


	@Test
	void authorizationSessions_withAndWithoutTTL() throws Exception {

		// Creation time in epoch milliseconds, the unit InternalMetadata uses.
		long now = Instant.now().toEpochMilli();
		AuthenticationSession auth = new AuthenticationSession(null, null, authzRequest(),
			new Subject("alice"), null, new SID("sub-sid-1"), JSONObjectUtils.parse("{\"x\":1}"));
		// The same session entry is written with and without TTL.
		for (boolean ttl: List.of(true, false)) {
			Trip<String,AuthenticationSession> trip = roundTrip(new AuthenticationSessionTransformer(), ttl,
				new InfinispanEntry<>("sid-1", auth, meta(now, 600)));
			// Sessions are compared by their JSON form rather than with equals.
			assertEquals(auth.toJSONObject(true), trip.out().getValue().toJSONObject(true));
			assertEquals(now, trip.out().getMetadata().created());
			assertEquals(600_000L, trip.out().getMetadata().lifespan());
			// The ttl attribute is expiry in whole epoch seconds: for example, now 1700000000123
			// plus 600000 ms gives 1700000600123, which becomes 1700000600 after integer division.
			if (ttl) assertEquals((now + 600_000L) / 1000L, trip.item().getLong("ttl"));
		}

		ConsentSession consent = new ConsentSession(null, null, authzRequest(), null, new SID("sub-sid-1"),
			new SubjectAuthentication(new Subject("alice"), Instant.ofEpochSecond(1700000000), new ACR("1"), null),
			Set.of("email"), Set.of("name"), null, null);
		Trip<String,ConsentSession> trip = roundTrip(new ConsentSessionTransformer(), true,
			new InfinispanEntry<>("sid-2", consent, meta(now, 60)));
		assertEquals(consent.toJSONObject(true), trip.out().getValue().toJSONObject(true));
		// A 60 second lifespan reads back as 60000 ms.
		assertEquals(60_000L, trip.out().getMetadata().lifespan());
	}


	@Test
	void clientStore_roundTripSingleAndMultiTenant() throws Exception {

		long now = Instant.now().toEpochMilli();
		JWKSet jwks = JWKSet.parse(EC_JWKS);
		OIDCClientInformation info = client("c1");
		RequestJWTClaims claims = new RequestJWTClaims(new ClientID("c1"),
			new JWTClaimsSet.Builder().subject("alice").claim("scope", "openid").build(), "frag", null);
		// The request JWT cache entry is checked without TTL but with a 90 second lifespan, which
		// must survive the round trip.
		Trip<RequestJWTURI,RequestJWTClaims> jwt = roundTrip(new RemoteRequestJWTTransformer(), false,
			new InfinispanEntry<>(new RequestJWTURI(URI.create("https://rp.example.com/req")), claims, meta(now, 90)));
		assertEquals(claims.toJSONString(), jwt.out().getValue().toJSONString());
		assertEquals(90_000L, jwt.out().getMetadata().lifespan());

		for (boolean multiTenant: List.of(false, true)) {
			// The transformers read the multi-tenant flag from TenantManager, so it must be set
			// before the transformer runs.
			TenantManager.setLoadedMultiTenant(multiTenant);
			try {
				// In multi-tenant mode the key carries a tenant ID; otherwise the tenant is null.
				ClientIDWithTID key = new ClientIDWithTID(new ClientID("c1"), multiTenant ? new TID("t1") : null);
				Trip<ClientIDWithTID,OIDCClientInformation> c = roundTrip(new OIDCClientInformationTransformer(), false,
					new InfinispanEntry<>(key, info, null));
				// norm makes list order and false flags irrelevant when comparing client metadata.
				assertEquals(norm(info), norm(c.out().getValue()));

				Trip<ClientIDWithTID,JWKSet> j = roundTrip(new RemoteJWKSetTransformer(), false,
					new InfinispanEntry<>(key, jwks, meta(now, 3600)));
				assertEquals(jwks, j.out().getValue());
				assertEquals(3_600_000L, j.out().getMetadata().lifespan());
			} finally {
				TenantManager.setLoadedMultiTenant(false);
			}
		}
	}


	@Test
	void registrationTokensAndFederationClients_roundTrip() throws Exception {

		long now = Instant.now().toEpochMilli();
		// TTL is on here, so the item must carry ttl = (now + 3600000) / 1000.
		Trip<AccessTokenHash,Boolean> tok = roundTrip(new ExpendedRegistrationTokensTransformer(), true,
			new InfinispanEntry<>(new AccessTokenHash("aGFbyX3mWc46x5dddv"), true, meta(now, 3600)));
		assertTrue(tok.out().getValue());
		assertEquals((now + 3_600_000L) / 1000L, tok.item().getLong("ttl"));

		FederationClient fc = new FederationClient(new EntityID("https://rp.example.org"), new EntityID("https://ta.example.org"),
			new ClientRegistrationType("automatic"), null, Instant.ofEpochSecond(1700000000),
			Instant.ofEpochSecond(1800000000), JSONObjectUtils.parse("{\"a\":[\"b\"]}"));
		Trip<EntityIDKey,FederationClient> f = roundTrip(new FederationClientTransformer(), false,
			new InfinispanEntry<>(new EntityIDKey(fc.getEntityID(), 2, null), fc, null));
		assertEquals(fc.toJSONObject(), f.out().getValue().toJSONObject());
	}


	@Test
	void cibaQueueAndLoginHintTokens_keepTenantAndTTL() throws Exception {

		// Truncated to whole seconds, so the millisecond created time read back and the
		// seconds-based ttl both match exactly.
		Instant created = Instant.ofEpochSecond(Instant.now().getEpochSecond());
		PendingCIBARequest req = new PendingCIBARequest(new Base64URL("a2V5LTE"), new ClientID("c1"), created, 120L, null,
			new Scope("openid", "email"), null, List.of("en"), List.of("1"), "bind-me", null);
		LoginHintTokenAuthorization lht = new LoginHintTokenAuthorization(new Subject("alice"), new SID("sid-9"), new ClientID("c1"));

		for (boolean multiTenant: List.of(false, true)) {
			TenantManager.setLoadedMultiTenant(multiTenant);
			try {
				TID tid = multiTenant ? new TID("t1") : null;
				for (boolean ttl: List.of(true, false)) {
					Trip<CIBARequestRecipient,PendingCIBARequest> q = roundTrip(new PendingCIBARequestTransformer(), ttl,
						new InfinispanEntry<>(new CIBARequestRecipient(new Subject("alice"), 3, tid), req, null));
					// The tenant ID, or null in single-tenant mode, must survive in the key.
					assertEquals(tid, q.out().getKey().getTenantID());
					assertEquals(req.toJSONObject(), q.out().getValue().toJSONObject());
					assertEquals(created.toEpochMilli(), q.out().getMetadata().created());
					assertEquals(120_000L, q.out().getMetadata().lifespan());
					// For example, created at 1700000000 s gives ttl 1700000120.
					if (ttl) assertEquals(created.getEpochSecond() + 120L, q.item().getLong("ttl"));
				}

				long now = Instant.now().toEpochMilli();
				Trip<LoginHintTokenKey,LoginHintTokenAuthorization> l = roundTrip(new LoginHintTokenTransformer(), true,
					new InfinispanEntry<>(new LoginHintTokenKey(new Base64URL("dG9rZW4"), tid), lht, meta(now, 300)));
				assertEquals(tid, l.out().getKey().getTenantID());
				assertEquals(lht.toJSONObject(), l.out().getValue().toJSONObject());
				// The login hint token's ttl follows the metadata: (now + 300000) / 1000.
				assertEquals((now + 300_000L) / 1000L, l.item().getLong("ttl"));
			} finally {
				TenantManager.setLoadedMultiTenant(false);
			}
		}
	}
}
