/*
 * Runs the SQL record transformers against in-memory H2 databases, in H2 or MySQL compatibility
 * mode, using each transformer's own CREATE TABLE statement. write does the store's
 * insert-then-update by key columns, read selects by the transformer's conditions and converts
 * back, and roundTrip chains the two on a new database. The tests cover sessions, clients and
 * their cached JWK sets and request JWTs, expended registration tokens and federation clients,
 * including same-ID clients in two tenants and upgrading a clients table that lacks newer columns.
 * The multi-tenant flag is static in TenantManager and is reset in finally.
 */
package com.nimbusds.openid.connect.provider.common.persistence;

import static org.junit.jupiter.api.Assertions.*;
import static com.nimbusds.openid.connect.provider.common.persistence.PersistenceFixtures.*;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.Test;

import com.nimbusds.common.id.SID;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;
import com.nimbusds.openid.connect.provider.authz.session.persistence.sql.AuthenticationSessionTransformer;
import com.nimbusds.openid.connect.provider.authz.session.persistence.sql.ConsentSessionTransformer;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClient;
import com.nimbusds.openid.connect.provider.federation.reg.store.EntityIDKey;
import com.nimbusds.openid.connect.provider.federation.reg.store.persistence.sql.FederationClientTransformer;
import com.nimbusds.openid.connect.provider.reg.access.persistence.sql.ExpendedRegistrationTokenTransformer;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTURI;
import com.nimbusds.openid.connect.provider.reg.store.persistence.sql.OIDCClientInformationTransformer;
import com.nimbusds.openid.connect.provider.reg.store.persistence.sql.RemoteJWKSetTransformer;
import com.nimbusds.openid.connect.provider.reg.store.persistence.sql.RemoteRequestJWTTransformer;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;


/**
 * SQL record transformers: the cache store's part done on H2 in the mode of
 * the dialect, with the transformer's own CREATE TABLE statement.
 */
class SQLTransformersTest {


	// H2 can't index the TEXT keys of the PostgreSQL tables, so that mode is left out
	static final Map<SQLDialect,String> MODES = Map.of(SQLDialect.H2, "", SQLDialect.MYSQL, ";MODE=MySQL");


	/** An H2 database in the mode of the dialect, with the transformer's table. */
	static DSLContext db(final SQLDialect dialect, final SQLRecordTransformer<?,?> t) throws Exception {
		// init must run first, because the CREATE TABLE statement depends on the dialect it
		// receives.
		t.init(() -> dialect);
		// A random database name gives each call its own empty in-memory database, so repeated
		// CREATE TABLE statements don't clash. The dialect's mode suffix is added, and
		// DATABASE_TO_LOWER keeps identifiers lower case, as the table and column names used here
		// are.
		Connection c = DriverManager.getConnection("jdbc:h2:mem:" + UUID.randomUUID() + MODES.get(dialect) + ";DATABASE_TO_LOWER=TRUE");
		DSLContext ctx = DSL.using(c, dialect);
		ctx.execute(t.getCreateTableStatement());
		return ctx;
	}


	/** Writes an entry as the store does (insert, then update by the record's key columns). */
	@SuppressWarnings("unchecked")
	static <K,V> void write(final DSLContext ctx, final SQLRecordTransformer<K,V> t, final InfinispanEntry<K,V> e) {
		SQLRecord r = t.toSQLRecord(e);
		// The insert must add exactly one row.
		assertEquals(1, ctx.insertInto(DSL.table(t.getTableName())).set(r.getFields()).execute());
		List<Condition> byKey = new ArrayList<>();
		for (Field<?> k: r.getKeyColumns()) {
			// Each key column's value is found by name among the record's fields; a key column
			// with no field fails the test instead of updating without a condition.
			Object v = r.getFields().entrySet().stream().filter(f -> f.getKey().getName().equals(k.getName()))
				.findFirst().orElseThrow(() -> new AssertionError("No key field " + k)).getValue();
			// The cast lets eq take the untyped value.
			byKey.add(((Field<Object>) k).eq(v));
		}
		// The update by the key columns must hit exactly one row, so the key columns identify the
		// row just inserted.
		assertEquals(1, ctx.update(DSL.table(t.getTableName())).set(r.getFields()).where(byKey).execute());
	}


	static <K,V> InfinispanEntry<K,V> read(final DSLContext ctx, final SQLRecordTransformer<K,V> t, final K key) {
		// fetchOne gives null when no row matches, which the next assertion reports.
		Record r = ctx.selectFrom(DSL.table(t.getTableName())).where(t.resolveSelectionConditions(key)).fetchOne();
		assertNotNull(r, "no record for " + key);
		return t.toInfinispanEntry(r);
	}


	static <K,V> InfinispanEntry<K,V> roundTrip(final SQLDialect dialect, final SQLRecordTransformer<K,V> t, final InfinispanEntry<K,V> e)
		throws Exception {
		// Each round trip creates its own database, so entries from earlier calls are never read
		// back.
		DSLContext ctx = db(dialect, t);
		write(ctx, t, e);
		InfinispanEntry<K,V> out = read(ctx, t, e.getKey());
		assertEquals(e.getKey(), out.getKey());
		return out;
	}


	@Test
	void authorizationSessions_roundTripInEveryMode() throws Exception {

		long now = Instant.now().toEpochMilli();
		AuthenticationSession auth = new AuthenticationSession(new Issuer("https://op.example.com"), null, authzRequest(),
			new Subject("alice"), null, new SID("sub-sid-1"), JSONObjectUtils.parse("{\"x\":1}"));

		// Map.of gives no fixed order, so the dialect name labels each assertion.
		for (SQLDialect dialect: MODES.keySet()) {
			InfinispanEntry<String,AuthenticationSession> out = roundTrip(dialect, new AuthenticationSessionTransformer(),
				new InfinispanEntry<>("sid-1", auth, meta(now, 600)));
			assertEquals(auth.toJSONObject(true), out.getValue().toJSONObject(true), dialect.name());
			// Created time and a 600 second lifespan must come back as now and 600000 ms in both
			// modes.
			assertEquals(now, out.getMetadata().created(), dialect.name());
			assertEquals(600_000L, out.getMetadata().lifespan(), dialect.name());
		}

		// No lifespan: the asl column keeps its default and the entry reads back without one
		ConsentSession consent = new ConsentSession(null, null, authzRequest(), null, new SID("sub-sid-1"),
			new SubjectAuthentication(new Subject("alice"), Instant.ofEpochSecond(1700000000), new ACR("1"), null),
			java.util.Set.of("email"), java.util.Set.of("name"), null, null);
		InfinispanEntry<String,ConsentSession> out = roundTrip(SQLDialect.H2, new ConsentSessionTransformer(),
			new InfinispanEntry<>("sid-2", consent, new InternalMetadataBuilder().created(now).build()));
		assertEquals(consent.toJSONObject(true), out.getValue().toJSONObject(true));
		assertEquals(now, out.getMetadata().created());
		// Created time is given with no lifespan, and an absent lifespan reads back as -1.
		assertEquals(-1L, out.getMetadata().lifespan());
	}


	@Test
	void clientStore_roundTripSingleAndMultiTenant() throws Exception {

		// Single tenant: the cache key is a ClientIDWithTID without a tenant
		OIDCClientInformation info = client("c1");
		ClientIDWithTID key = new ClientIDWithTID(new ClientID("c1"), null);
		InfinispanEntry<ClientIDWithTID,OIDCClientInformation> out = roundTrip(SQLDialect.H2, new OIDCClientInformationTransformer(),
			new InfinispanEntry<>(key, info, null));
		// Client metadata is compared through norm, since the table need not keep array order or
		// false flags.
		assertEquals(norm(info), norm(out.getValue()));

		JWKSet jwks = JWKSet.parse(EC_JWKS);
		// The remote JWK set uses the same tenant-less key and no metadata.
		assertEquals(jwks, roundTrip(SQLDialect.H2, new RemoteJWKSetTransformer(), new InfinispanEntry<>(key, jwks, null)).getValue());

		long now = Instant.now().toEpochMilli();
		RequestJWTClaims claims = new RequestJWTClaims(new ClientID("c1"),
			new JWTClaimsSet.Builder().subject("alice").claim("scope", "openid").build(), "frag", new Issuer("https://t1.example.com"), null);
		RequestJWTURI uri = new RequestJWTURI(URI.create("https://rp.example.com/req#frag"));
		InfinispanEntry<RequestJWTURI,RequestJWTClaims> jwtOut = roundTrip(SQLDialect.H2, new RemoteRequestJWTTransformer(),
			new InfinispanEntry<>(uri, claims, meta(now, 90)));
		assertEquals(claims.toJSONString(), jwtOut.getValue().toJSONString());
		// The request JWT's 90 second lifespan must come back as 90000 ms.
		assertEquals(90_000L, jwtOut.getMetadata().lifespan());

		// Multi-tenant: the same client ID in two tenants, keyed on (client_id, tid)
		TenantManager.setLoadedMultiTenant(true);
		try {
			OIDCClientInformationTransformer t = new OIDCClientInformationTransformer();
			// Both tenants share one database, so both writes go into the same table.
			DSLContext ctx = db(SQLDialect.H2, t);
			for (String tid: List.of("t1", "t2")) {
				// Both inserts succeed only if the tenant is part of the row's key; otherwise the
				// second write would hit the first row.
				write(ctx, t, new InfinispanEntry<>(new ClientIDWithTID(new ClientID("c1"), new TID(tid)), client("c1"), null));
			}
			for (String tid: List.of("t1", "t2")) {
				ClientIDWithTID k = new ClientIDWithTID(new ClientID("c1"), new TID(tid));
				// Each read must return its own tenant's row, not the other one.
				assertEquals(k, read(ctx, t, k).getKey());
			}

			RemoteJWKSetTransformer jt = new RemoteJWKSetTransformer();
			ClientIDWithTID k = new ClientIDWithTID(new ClientID("c1"), new TID("t2"));
			// The JWK set store is also checked with a tenant key, on its own new database.
			assertEquals(jwks, roundTrip(SQLDialect.H2, jt, new InfinispanEntry<>(k, jwks, null)).getValue());
		} finally {
			TenantManager.setLoadedMultiTenant(false);
		}
	}


	@Test
	void clientStore_upgradesAnOldTable() throws Exception {

		OIDCClientInformationTransformer t = new OIDCClientInformationTransformer();
		DSLContext ctx = db(SQLDialect.H2, t);
		// These fourteen columns are dropped from a freshly created table, giving an older schema.
		List<String> added = List.of("frontchannel_logout_uri", "frontchannel_logout_session_required", "backchannel_logout_uri",
			"backchannel_logout_session_required", "require_pushed_authorization_requests", "tls_client_certificate_bound_access_tokens",
			"tls_client_auth_subject_dn", "tls_client_auth_san_dns", "tls_client_auth_san_uri", "tls_client_auth_san_ip",
			"tls_client_auth_san_email", "authorization_signed_response_alg", "authorization_encrypted_response_alg",
			"authorization_encrypted_response_enc");
		for (String col: added) {
			ctx.execute("ALTER TABLE clients DROP COLUMN " + col);
		}
		List<String> columns = new ArrayList<>();
		// A zero-row select is enough to list the table's current column names.
		for (Field<?> f: ctx.selectFrom(DSL.table("clients")).limit(0).fetch().fields()) {
			columns.add(f.getName());
		}
		assertFalse(columns.contains("backchannel_logout_uri"));
		// The transformer compares the present columns with its own and returns the statements
		// that add the missing ones.
		for (String stmt: t.getTransformTableStatements(columns)) {
			ctx.execute(stmt);
		}
		OIDCClientInformation info = client("c2");
		ClientIDWithTID key = new ClientIDWithTID(new ClientID("c2"), null);
		write(ctx, t, new InfinispanEntry<>(key, info, null));
		// The fixture client fills several of the dropped columns, such as backchannel_logout_uri
		// and tls_client_auth_subject_dn, so the comparison only passes if they were added back.
		assertEquals(norm(info), norm(read(ctx, t, key).getValue()));
	}


	@Test
	void expendedRegistrationTokens_roundTrip() throws Exception {

		long now = Instant.now().toEpochMilli();
		AccessTokenHash hash = new AccessTokenHash("aGFbyX3mWc46x5dddv");
		InfinispanEntry<AccessTokenHash,Boolean> out = roundTrip(SQLDialect.H2, new ExpendedRegistrationTokenTransformer(),
			new InfinispanEntry<>(hash, true, meta(now, 3600)));
		assertTrue(out.getValue());
		// Created time and a one hour lifespan must come back as now and 3600000 ms.
		assertEquals(now, out.getMetadata().created());
		assertEquals(3_600_000L, out.getMetadata().lifespan());
	}


	@Test
	void federationClients_roundTrip() throws Exception {

		FederationClient fc = new FederationClient(new EntityID("https://rp.example.org"), new EntityID("https://ta.example.org"),
			new ClientRegistrationType("explicit"), new ClientID("fc1"), Instant.ofEpochSecond(1700000000),
			Instant.ofEpochSecond(1800000000), JSONObjectUtils.parse("{\"a\":\"b\"}"));
		// The key is built from the client's entity ID.
		EntityIDKey key = new EntityIDKey(fc.getEntityID(), 1, null);
		// H2 only: its JSON type (MySQL misc column) would keep the text as a JSON string
		assertEquals(fc.toJSONObject(), roundTrip(SQLDialect.H2, new FederationClientTransformer(),
			new InfinispanEntry<>(key, fc, null)).getValue().toJSONObject());
	}
}
