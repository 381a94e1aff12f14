/*
 * Holds the SQL row mapping shared by the authentication and consent session transformers. Each
 * session becomes one row keyed by sid, with the session as JSON text and its creation time and
 * lifespan in the iat and asl columns. The dialect set by init selects both the CREATE TABLE
 * statement and how the session column is typed, so init must run before either is used.
 * Subclasses supply the table name and call createSQLRecord and parseInfinispanEntryMetadata to
 * convert in each direction.
 */
package com.nimbusds.openid.connect.provider.authz.session.persistence.sql;

import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.openid.connect.provider.authz.session.AuthorizationSession;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Authorisation session transformer base for persistent storage.
 */
public abstract class AuthorizationSessionTransformer<V extends AuthorizationSession>
	implements SQLRecordTransformer<String, V> {


	/**
	 * The SQL dialect.
	 */
	protected SQLDialect sqlDialect;


	@Override
	public void init(final InitParameters initParams) {

		sqlDialect = initParams.sqlDialect();
	}


	@Override
	public String getCreateTableStatement() {

		// Each supported dialect gets its own column types. Every variant defaults asl to -1,
		// which parseInfinispanEntryMetadata reads as no lifespan.
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + getTableName() +
				" (" +
				"sid VARCHAR(100) NOT NULL," +
				"session VARCHAR(20000) NOT NULL," +
				"iat TIMESTAMP NULL," +
				"asl BIGINT DEFAULT -1, " +
				"PRIMARY KEY (sid)" +
				")";

		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + getTableName() +
				" (" +
				"sid VARCHAR(100) NOT NULL," +
				"session VARCHAR(20000) NOT NULL," +
				"iat TIMESTAMP NULL," +
				"asl BIGINT DEFAULT -1, " +
				"PRIMARY KEY (sid)" +
				") CHARACTER SET utf8";

		} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + getTableName() +
				" (" +
				"sid TEXT NOT NULL," +
				"session TEXT NOT NULL," +
				"iat TIMESTAMP NULL," +
				"asl BIGINT DEFAULT -1, " +
				"CONSTRAINT pk_" + getTableName() + " PRIMARY KEY (sid)" +
				")";

		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
			// SQL Server is matched by the dialect's enum name. The create is guarded by a lookup
			// in sysobjects for a user table of that name.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + getTableName() + "' and xtype='U')"
				+ " CREATE TABLE " + getTableName() +
				" (" +
				"sid VARCHAR(100) NOT NULL," +
				"session NVARCHAR(MAX) NOT NULL," +
				"iat DATETIME NULL," +
				"asl BIGINT DEFAULT -1, " +
				"CONSTRAINT pk_" + getTableName() + " PRIMARY KEY (sid)" +
				")";

		} else {
			// Any other dialect is rejected, including SQL Server dialects whose name is not
			// SQLSERVER2016.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(final String key) {
		// Rows are selected by the sid column alone, which is the primary key.
		return Collections.singleton(DSL.field("sid", String.class).equal(key));
	}


	SQLRecord createSQLRecord(final InfinispanEntry<String, V> cacheEntry) {

		Map<Field<?>,Object> fields = new HashMap<>();

		fields.put(DSL.field("sid"), cacheEntry.getKey());

		// For the whole SQL Server family, the session column is bound as NVARCHAR. Other dialects
		// use the default field type.
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("session", CustomSQLDataTypes.SQLSERVER_NVARCHAR),
				JSON.toJSON(cacheEntry.getValue().toJSONObject(true)));
		} else {
			fields.put(DSL.field("session"),
				JSON.toJSON(cacheEntry.getValue().toJSONObject(true)));
		}

		InternalMetadata meta = cacheEntry.getMetadata();

		if (meta != null) {

			// A value of -1 means unset, so iat and asl are written only when present.
			if (meta.created() > -1) {
				fields.put(DSL.field("iat"), new Timestamp(meta.created()));
			}

			if (meta.lifespan() > -1) {
				// The lifespan is stored in whole seconds, truncated: 90000 ms becomes 90.
				fields.put(DSL.field("asl"), TimeUnit.MILLISECONDS.toSeconds(meta.lifespan()));
			}
		}

		return new ImmutableSQLRecord("sid", fields);
	}


	static InternalMetadata parseInfinispanEntryMetadata(final Record sqlRecord) {

		InternalMetadataBuilder metadataBuilder = new InternalMetadataBuilder();

		Instant iat = SQLFieldTransformer.parseInstant(sqlRecord.get("iat", Timestamp.class));

		if (iat != null) {
			metadataBuilder = metadataBuilder.created(iat.toEpochMilli());
		}

		if (sqlRecord.get("asl") != null) {
			// The null check comes first because unboxing a null Long into a long would throw.
			long lifetime = sqlRecord.get("asl", Long.class);
			// Only a positive value sets a lifespan, so the -1 default and 0 both leave it unset.
			// A stored 90 is read back as 90 seconds.
			if (lifetime > 0) {
				metadataBuilder = metadataBuilder.lifespan(lifetime, TimeUnit.SECONDS);
			}
		}

		return metadataBuilder.build();
	}
}
