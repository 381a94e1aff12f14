/*
 * Stores and restores the expended state of initial access tokens used for client registration,
 * mapping each cache entry (token hash key, boolean expended flag, creation and lifespan metadata)
 * to one row of client_reg_tokens and back. init must run first, because getCreateTableStatement
 * picks its DDL from the dialect saved there. On writes, toSQLRecord keeps the creation time as a
 * timestamp and the lifespan in whole seconds. On reads, toInfinispanEntry turns those columns
 * back into cache metadata. Lookups by key use resolveSelectionConditions.
 */
package com.nimbusds.openid.connect.provider.reg.access.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Expended registration (Initial Access Token) hash SQL record transformer.
 *
 * <p>Supports H2, MySQL, PostgreSQL, MS SQL Server 2016 and Oracle SQL
 * database backends.
 */
@ThreadSafe
public class ExpendedRegistrationTokenTransformer implements SQLRecordTransformer<AccessTokenHash,Boolean> {
	
	
	/**
	 * The SQL dialect.
	 */
	private SQLDialect sqlDialect;
	
	
	/**
	 * The database table name.
	 */
	public static final String TABLE_NAME = "client_reg_tokens";
	
	
	@Override
	public void init(final InitParameters initParams) {
	
		// Saved for getCreateTableStatement; until this runs the dialect is null, and no branch
		// below can match it.
		sqlDialect = initParams.sqlDialect();
	}
	
	
	@Override
	public String getCreateTableStatement() {
		
		// Every dialect gets the same four columns with at_hash as the primary key. The atl
		// default of -1 marks a row whose lifespan was never written.
		if (SQLDialect.H2.equals(sqlDialect)) {
		
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "at_hash VARCHAR(100) NOT NULL,"
				+ "expended BOOLEAN NOT NULL,"
				+ "iat TIMESTAMP NULL,"
				+ "atl BIGINT DEFAULT -1, "
				+ "PRIMARY KEY (at_hash))";
				
		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "at_hash VARCHAR(100) NOT NULL,"
				+ "expended BOOLEAN NOT NULL,"
				+ "iat TIMESTAMP NULL,"
				+ "atl BIGINT DEFAULT -1, "
				+ "PRIMARY KEY (at_hash)) CHARACTER SET utf8";
		
		} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "at_hash TEXT NOT NULL,"
				+ "expended BOOLEAN NOT NULL,"
				+ "iat TIMESTAMP NULL,"
				+ "atl BIGINT DEFAULT -1, "
				+ "CONSTRAINT pk_client_reg_tokens PRIMARY KEY (at_hash))";

		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
		
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') "
				+ "CREATE TABLE " + TABLE_NAME + " ("
				+ "at_hash VARCHAR(100) NOT NULL,"
				+ "expended BIT NOT NULL,"
				+ "iat DATETIME NULL,"
				+ "atl BIGINT DEFAULT -1, "
				+ "CONSTRAINT pk_client_reg_tokens PRIMARY KEY (at_hash))";
				
		} else if ("ORACLE".equals(sqlDialect.name())) {
		
			return "CREATE TABLE " + TABLE_NAME + " ("
				+ "at_hash VARCHAR2(100) NOT NULL,"
				+ "expended NUMBER(1,0) NOT NULL,"
				+ "iat TIMESTAMP(0) NULL,"
				+ "atl NUMBER(12,0) DEFAULT -1, "
				+ "PRIMARY KEY (at_hash))";
		}
		
		// Reached for any other dialect, including a null one when init has not run.
		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}
	
	
	@Override
	public String getTableName() {
	
		return TABLE_NAME;
	}
	
	
	@Override
	public Collection<Condition> resolveSelectionConditions(final AccessTokenHash key) {
		
		// Selects the single row by primary key, using the hash's string value.
		return Collections.singleton(DSL.field("at_hash", String.class).equal(key.getValue()));
	}
	
	
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<AccessTokenHash,Boolean> infinispanEntry) {
		
		Map<Field<?>,Object> fields = new HashMap<>();
		
		fields.put(DSL.field("at_hash"), infinispanEntry.getKey().getValue());
		
		fields.put(DSL.field("expended"), infinispanEntry.getValue());
		
		InternalMetadata meta = infinispanEntry.getMetadata();
		
		// With no metadata only the key and flag are written, so the table defaults apply: iat
		// stays NULL and atl becomes -1.
		if (meta != null) {
			
			// A value of -1 means the creation time is unset, and such a time is not stored.
			if (meta.created() > -1) {
				fields.put(DSL.field("iat"), new Timestamp(meta.created()));
			}
			
			if (meta.lifespan() > -1)  {
				// The lifespan is truncated to whole seconds, e.g. 90500 ms is stored as 90.
				fields.put(DSL.field("atl"), TimeUnit.MILLISECONDS.toSeconds(meta.lifespan()));
			}
		}
		
		// at_hash names the key column of the record.
		return new ImmutableSQLRecord("at_hash", fields);
	}
	
	
	@Override
	public InfinispanEntry<AccessTokenHash, Boolean> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		// Key
		AccessTokenHash aHash = new AccessTokenHash(sqlRecord.get("at_hash", String.class));
		
		// Value
		boolean expended = sqlRecord.get("expended", Boolean.class);
		
		// Metadata
		InternalMetadataBuilder metadataBuilder = new InternalMetadataBuilder();
		
		// When iat is NULL the creation time is left unset in the rebuilt metadata.
		Instant iat = SQLFieldTransformer.parseInstant(sqlRecord.get("iat", Timestamp.class));
		
		if (iat != null) {
			metadataBuilder = metadataBuilder.created(iat.toEpochMilli());
		}
		
		// Checked before reading as Long so that a NULL atl is never unboxed into the primitive
		// below.
		if (sqlRecord.get("atl") != null) {
			
			long lifetime = sqlRecord.get("atl", Long.class);
			
			// Only positive lifetimes are restored, e.g. 3600 becomes a one-hour lifespan. The -1
			// default or a stored 0 leaves the entry with no lifespan.
			if (lifetime > 0) {
				metadataBuilder = metadataBuilder.lifespan(lifetime, TimeUnit.SECONDS);
			}
		}
		
		// Finally
		return new InfinispanEntry(aHash, expended, metadataBuilder.build());
	}
}
