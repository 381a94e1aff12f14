/*
 * Maps federation client registrations to rows of the SQL table federation_clients and back, for
 * the H2, MySQL, PostgreSQL 9.5 and SQL Server 2016 dialects. init must run first, because the
 * dialect and tenant mode it records shape the table DDL, the misc binding and whether the tid
 * column is read. A row is identified by entity_id and the key index n, plus tid in multitenant
 * mode. The other columns hold the trust anchor, registration type, optional client ID, issue and
 * expiry times and an optional misc JSON object.
 */
package com.nimbusds.openid.connect.provider.federation.reg.store.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClient;
import com.nimbusds.openid.connect.provider.federation.reg.store.EntityIDKey;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Bridges federation registrations entries to SQL records.
 */
@ThreadSafe
public class FederationClientTransformer implements SQLRecordTransformer<EntityIDKey, FederationClient> {
	
	
	/**
	 * The SQL table name.
	 */
	public static final String TABLE_NAME = "federation_clients";
	
	
	/**
	 * If {@code true} multitenancy mode is enabled.
	 */
	private boolean isMultiTenant = false;
	
	
	/**
	 * The target SQL dialect.
	 */
	private SQLDialect sqlDialect;
	
	
	@Override
	public void init(final SQLRecordTransformer.InitParameters initParameters) {
		
		// Read once at init: the DDL adds a tid column and primary key part only when this is
		// true, and toInfinispanEntry reads tid only then.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		sqlDialect = initParameters.sqlDialect();
	}
	
	
	@Override
	public String getCreateTableStatement() {
		
		// Each dialect gets its own column types. H2 and SQL Server cap misc at 4000 characters,
		// while MySQL and PostgreSQL use JSON. The primary key always spans entity_id and n, plus
		// tid in multitenant mode.
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"entity_id VARCHAR(500) NOT NULL, " +
				"n INT NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"anchor_id VARCHAR(500) NOT NULL, " +
				"reg VARCHAR(20) NOT NULL, " +
				"cid VARCHAR(100), " +
				"iat TIMESTAMP NOT NULL, " +
				"exp TIMESTAMP NOT NULL, " +
				"misc VARCHAR(4000), " +
				"PRIMARY KEY (entity_id, n" + (isMultiTenant ? ", tid" : "") + "))";
			
		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			// Unlike the other dialects, iat and exp are not declared NOT NULL here but default to
			// the current time, and the table uses the utf8 character set.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"entity_id VARCHAR(500) NOT NULL, " +
				"n INT NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"anchor_id VARCHAR(500) NOT NULL, " +
				"reg VARCHAR(20) NOT NULL, " +
				"cid VARCHAR(100), " +
				"iat TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
				"exp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
				"misc JSON, " +
				"PRIMARY KEY (entity_id, n" + (isMultiTenant ? ", tid" : "") + ")) CHARACTER SET = utf8";
			
		} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"entity_id TEXT NOT NULL, " +
				"n INT NOT NULL, " +
				(isMultiTenant ? "tid TEXT NOT NULL, " : "") +
				"anchor_id TEXT NOT NULL, " +
				"reg TEXT NOT NULL, " +
				"cid TEXT, " +
				"iat TIMESTAMP NOT NULL, " +
				"exp TIMESTAMP NOT NULL, " +
				"misc JSON, " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (entity_id, n" +
				(isMultiTenant ? ", tid" : "") +
				"))";
			
		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
			// Matched by enum name, so only the dialect named SQLSERVER2016 reaches this branch.
			// The lookup in sysobjects guards the CREATE so it runs only when no user table (xtype
			// 'U') of this name exists.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') " +
				"CREATE TABLE " +
				TABLE_NAME + " (" +
				"entity_id VARCHAR(500) NOT NULL, " +
				"n INT NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"anchor_id VARCHAR(500) NOT NULL, " +
				"reg VARCHAR(20) NOT NULL, " +
				"cid VARCHAR(100), " +
				"iat DATETIME NOT NULL, " +
				"exp DATETIME NOT NULL, " +
				"misc NVARCHAR(4000), " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (entity_id, n" +
				(isMultiTenant ? ", tid" : "") +
				"))";
		
		} else {
			// Any other dialect fails here, including SQL Server dialects with other names.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}
	
	
	@Override
	public String getTableName() {
		
		return TABLE_NAME;
	}
	
	
	@Override
	public Collection<Condition> resolveSelectionConditions(final EntityIDKey key) {
	
		List<Condition> conditions = new ArrayList<>(2);
		
		conditions.add(DSL.field("entity_id", String.class).equal(key.getEntityID().getValue()));
		
		conditions.add(DSL.field("n", Integer.class).equal(key.getIndex()));
		
		// Added only when the key carries a tenant ID, whatever the value of isMultiTenant.
		if (key.getTenantID() != null) {
			conditions.add(DSL.field("tid", String.class).equal(key.getTenantID().getValue()));
		}
		
		return Collections.unmodifiableList(conditions);
	}
	
	
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<EntityIDKey, FederationClient> ispn) {
	
		// Key columns tell the store which fields identify the row. They follow the same rule as
		// the selection conditions and include tid only when the key has a tenant ID.
		List<Field<?>> keyCols = new ArrayList<>(2);
		keyCols.add(DSL.field("entity_id"));
		keyCols.add(DSL.field("n"));
		if (ispn.getKey().getTenantID() != null) {
			keyCols.add(DSL.field("tid"));
		}
		
		Map<Field<?>, Object> fields = new HashMap<>();
		
		fields.put(DSL.field("entity_id"), ispn.getKey().getEntityID().getValue());
		fields.put(DSL.field("n"), ispn.getKey().getIndex());
		
		fields.put(DSL.field("anchor_id"), ispn.getValue().getTrustAnchorID().getValue());
		fields.put(DSL.field("reg"), ispn.getValue().getRegistrationType().getValue());
		
		// In multitenant mode the key must carry a tenant ID, since its value is read here without
		// a null check.
		if (isMultiTenant) {
			fields.put(DSL.field("tid"), ispn.getKey().getTenantID().getValue());
		}
		
		if (ispn.getValue().getClientID() != null) {
			fields.put(DSL.field("cid"), ispn.getValue().getClientID().getValue());
		}
		
		// Instants become SQL timestamps through the shared helper, and toInfinispanEntry reverses
		// this with parseInstant.
		fields.put(DSL.field("iat"), SQLFieldTransformer.toTimestamp(ispn.getValue().getIssueTime()));
		fields.put(DSL.field("exp"), SQLFieldTransformer.toTimestamp(ispn.getValue().getExpirationTime()));
		
		// For the SQL Server family, misc is bound with the NVARCHAR data type to match its
		// NVARCHAR column; other dialects bind it untyped. In both cases toSQLString turns the
		// misc object into a string.
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("misc", CustomSQLDataTypes.SQLSERVER_NVARCHAR),
				SQLFieldTransformer.toSQLString(ispn.getValue().getMisc()));
		} else {
			fields.put(DSL.field("misc"), SQLFieldTransformer.toSQLString(ispn.getValue().getMisc()));
		}
		
		return new ImmutableSQLRecord(keyCols, fields);
	}
	
	
	@Override
	public InfinispanEntry<EntityIDKey, FederationClient> toInfinispanEntry(final Record sqlRecord) {
		
		EntityID entityID = new EntityID(sqlRecord.get("entity_id", String.class));
		
		// Unboxed to int; every dialect's schema declares n NOT NULL.
		final int n = sqlRecord.get("n", Integer.class);
		
		// The tenant ID is read only in multitenant mode, so single-tenant rows yield keys with a
		// null tenant.
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;
		
		EntityIDKey key = new EntityIDKey(entityID, n, tenantID);
		
		EntityID anchorID = new EntityID(sqlRecord.get("anchor_id", String.class));
		
		ClientRegistrationType regType = new ClientRegistrationType(sqlRecord.get("reg", String.class));
		
		ClientID clientID = null;
		if (sqlRecord.get("cid") != null) {
			clientID = new ClientID(sqlRecord.get("cid", String.class));
		}
		
		final Instant iat = SQLFieldTransformer.parseInstant(sqlRecord.get("iat", Timestamp.class));
		final Instant exp = SQLFieldTransformer.parseInstant(sqlRecord.get("exp", Timestamp.class));
		
		JSONObject misc = null;
		// A null misc column stays null, while stored text that is not a valid JSON object is
		// rethrown as a PersistenceException.
		if (sqlRecord.get("misc") != null) {
			try {
				misc = JSONObjectUtils.parse(sqlRecord.get("misc", String.class));
			} catch (ParseException e) {
				throw new PersistenceException(e);
			}
		}
		
		FederationClient fedClient = new FederationClient(entityID, anchorID, regType, clientID, iat, exp, misc);
		
		return new InfinispanEntry<>(key, fedClient, null);
	}
}
