/*
 * Converts cached JWK sets, keyed by a client ID plus an optional tenant ID, to and from rows of
 * the client_jwks SQL table. The inherited init must run first, because it sets the dialect and
 * the multi-tenant flag that decide the DDL, the key columns and whether tid is read back. Writes
 * store the whole set as JSON text in the jwks column. Reads parse that text back through
 * ExtendedSQLFieldTransformer.parseJWKSet, which turns malformed JSON into a PersistenceException.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.sql;

import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.tenants.manager.TID;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.Pair;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * SQL transformer for storing a JWK set associated with a client ID.
 */
@ThreadSafe
public class RemoteJWKSetTransformer extends ClientIDKeyBasedTransformer<JWKSet> {
	
	
	/**
	 * The client JWKs table name.
	 */
	public static final String TABLE_NAME = "client_jwks";
	
	
	@Override
	public String getCreateTableStatement() {
		
		// The tid column and the composite primary key appear only in multi-tenant mode, so the
		// table layout is fixed by the flag at the time of creation.
		if (SQLDialect.H2.equals(sqlDialect)) {
			
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "client_id VARCHAR(100) NOT NULL,"
				+ (isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "")
				+ "jwks VARCHAR(10000) NOT NULL,"
				+ "PRIMARY KEY " + (isMultiTenant ? "(client_id, tid)" : "(client_id)")
				+ ")";
			
		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "client_id VARCHAR(100) NOT NULL,"
				+ (isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "")
				+ "jwks VARCHAR(10000) NOT NULL,"
				+ "PRIMARY KEY " + (isMultiTenant ? "(client_id, tid)" : "(client_id)") + ")"
				+ " CHARACTER SET utf8";
			
		} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "client_id TEXT NOT NULL,"
				+ (isMultiTenant ? "tid TEXT NOT NULL," : "")
				+ "jwks TEXT NOT NULL,"
				+ "CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY " + (isMultiTenant ? "(client_id, tid)" : "(client_id)") + ")";
			
		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
			
			// This dialect is matched by name rather than by enum constant, and creation is
			// skipped when sysobjects already lists a user table named client_jwks.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U')"
				+ " CREATE TABLE " + TABLE_NAME + " ("
				+ "client_id VARCHAR(100) NOT NULL,"
				+ (isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "")
				+ "jwks VARCHAR(MAX) NOT NULL,"
				+ "CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY " + (isMultiTenant ? "(client_id, tid)" : "(client_id)") + ")";
			
		} else {
			// Any dialect other than H2, MySQL, PostgreSQL 9.5 or SQL Server 2016 fails here.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}
	
	
	@Override
	public String getTableName() {
		
		return TABLE_NAME;
	}
	
	
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<ClientIDWithTID, JWKSet> infinispanEntry) {
		
		Pair<TID,ClientID> keys = Pair.of(infinispanEntry.getKey().getTenantID(), infinispanEntry.getKey().getClientID());
		
		TID tenantID = keys.getLeft();
		ClientID clientID = keys.getRight();
		
		Map<Field<?>,Object> fields = new HashMap<>();
		
		fields.put(DSL.field("client_id"), clientID.getValue());
		
		// The tid value is written only when the key carries a tenant.
		if (tenantID != null)
			fields.put(DSL.field("tid"), tenantID.getValue());
		
		fields.put(DSL.field("jwks"), JSON.toJSON(infinispanEntry.getValue().toJSONObject()));
		
		// The record's key columns come from the multi-tenant flag, matching the primary key
		// declared in the table statement.
		if (isMultiTenant) {
			return new ImmutableSQLRecord(Arrays.asList(DSL.field("client_id"), DSL.field("tid")), fields);
		} else {
			return new ImmutableSQLRecord("client_id", fields);
		}
	}
	
	
	@Override
	public InfinispanEntry<ClientIDWithTID, JWKSet> toInfinispanEntry(final Record sqlRecord) {
		
		// Without multi-tenancy the tenant stays null, so the rebuilt key selects on client_id
		// alone in resolveSelectionConditions.
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;
		ClientID clientID = new ClientID(sqlRecord.get("client_id", String.class));
		
		JWKSet jwkSet = ExtendedSQLFieldTransformer.parseJWKSet("jwks", sqlRecord);
		
		return new InfinispanEntry<>(new ClientIDWithTID(clientID, tenantID), jwkSet, null);
	}
}
