/*
 * Stores request-object JWT claims sets, keyed by their request URI, as rows of the "request_jwts"
 * SQL table and reads them back. init must run first, since it sets the multi-tenant flag and the
 * SQL dialect that the table statement and the record mapping depend on. A row holds the client
 * ID, an optional tenant ID column, the claims JSON, an optional URI fragment, and the creation
 * time and lifespan from the Infinispan metadata. The tenant issuer has no column of its own: it
 * is embedded in the claims JSON under "t_iss" on writing and taken out again on reading.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.sql;

import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.common.persistence.sql.BaseSQLRecordTransformer;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTURI;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.net.URI;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Infinispan persistence SQL transformer for OpenID Connect client request
 * object JSON Web Token (JWT) claims sets.
 */
@Immutable
public class RemoteRequestJWTTransformer extends BaseSQLRecordTransformer implements SQLRecordTransformer<RequestJWTURI, RequestJWTClaims> {


	/**
	 * Indicates multi-tenant usage.
	 */
	private boolean _isMultiTenant = false;


	/**
	 * The default table name.
	 */
	public static final String TABLE_NAME = "request_jwts";


	@Override
	public void init(final InitParameters initParams) {
		// The flag is captured once here, so the "tid" column exists and is filled only when
		// multi-tenancy was loaded at initialisation.
		_isMultiTenant = TenantManager.isLoadedMultiTenant();
		sqlDialect = initParams.sqlDialect();
	}


	@Override
	public String getCreateTableStatement() {

		// Each matched dialect gets its own DDL, and each includes the "tid" column only in
		// multi-tenant mode, matching how rows are later written and read.
		if (SQLDialect.H2.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
					"uri VARCHAR(1000) NOT NULL," +
					"client_id VARCHAR(100) NOT NULL," +
					(_isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "") +
					"clm VARCHAR(10000) NOT NULL," +
					"frg VARCHAR(100)," +
					"iat TIMESTAMP NULL," +
					"rol BIGINT DEFAULT -1, " +
					"PRIMARY KEY (uri)" +
					")";

		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
					"uri VARCHAR(1000) NOT NULL," +
					"client_id VARCHAR(100) NOT NULL," +
					(_isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "") +
					"clm VARCHAR(10000)," +
					"frg VARCHAR(100)," +
					"iat TIMESTAMP NULL," +
					"rol BIGINT DEFAULT -1, " +
					"PRIMARY KEY (uri)" +
					") CHARACTER SET utf8";

		} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
					"uri TEXT NOT NULL," +
					"client_id TEXT NOT NULL," +
					(_isMultiTenant ? "tid TEXT NOT NULL," : "") +
					"clm TEXT NOT NULL," +
					"frg TEXT," +
					"iat TIMESTAMP NULL," +
					"rol BIGINT DEFAULT -1, " +
					"CONSTRAINT pk_request_jwts PRIMARY KEY (uri)" +
					")";

		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {

			// The statement first checks sysobjects for a user table with this name and creates
			// the table only if none is found.
			return "IF NOT EXISTS " +
					"(SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') " +
					"CREATE TABLE " + TABLE_NAME + " (" +
					"uri VARCHAR(1000) NOT NULL," +
					"client_id VARCHAR(80) NOT NULL," +
					(_isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "") +
					"clm VARCHAR(MAX) NOT NULL," +
					"frg VARCHAR(100)," +
					"iat DATETIME NULL,"+
					"rol BIGINT DEFAULT -1, " +
					"CONSTRAINT pk_request_jwts PRIMARY KEY (uri)" +
					")";


		} else if ("ORACLE18C".equals(sqlDialect.name())) {

			// Unlike the other dialects, the Oracle statement has no existence check.
			return "CREATE TABLE " + TABLE_NAME + " (" +
					"uri VARCHAR2(1000) NOT NULL," +
					"client_id VARCHAR2(100) NOT NULL," +
					(_isMultiTenant ? "tid VARCHAR2(50) NOT NULL," : "") +
					"clm CLOB NOT NULL," +
					"frg VARCHAR2(100)," +
					"iat TIMESTAMP(0) NULL," +
					"rol NUMBER(12,0) DEFAULT -1, " +
					"PRIMARY KEY (uri)" +
					")";
			
		} else {
			// Any dialect not matched above fails table creation with this exception.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}


	@Override
	public String getTableName() {
		return TABLE_NAME;
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(final RequestJWTURI key) {

		// Rows are selected by request URI alone, which is the table's primary key, so the tenant
		// plays no part in the lookup.
		return Collections.singleton(DSL.field("uri", String.class).equal(key.toString()));
	}


	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<RequestJWTURI, RequestJWTClaims> infinispanEntry) {

		Map<Field<?>,Object> fields = new HashMap<>();

		fields.put(DSL.field("uri"), infinispanEntry.getKey().toString());

		RequestJWTClaims requestJWTClaims = infinispanEntry.getValue();

		fields.put(DSL.field("client_id"), requestJWTClaims.getClientID().getValue());

		if (_isMultiTenant) {
			// The tenant ID comes from the stored value, not the cache key, and must be non-null
			// in multi-tenant mode or this call throws.
			fields.put(DSL.field("tid"), requestJWTClaims.getTenantID().getValue());
		}

		Map<String, Object> claimsObject = requestJWTClaims.getClaimsSet().toJSONObject();

		// The tenant issuer is carried inside the claims JSON under "t_iss", and toInfinispanEntry
		// strips it out again.
		if (requestJWTClaims.getTenantIssuerInPAR() != null) {
			claimsObject.put("t_iss", requestJWTClaims.getTenantIssuerInPAR().getValue());
		}

		String claimsString = JSON.toJSON(claimsObject);
		setLongStringField(fields, "clm", claimsString);

		if (requestJWTClaims.getFragment() != null) {
			fields.put(DSL.field("frg"), requestJWTClaims.getFragment());
		}

		InternalMetadata meta = infinispanEntry.getMetadata();

		if (meta != null) {

			// A metadata value of -1 means not set, so iat or rol is then omitted, and rol falls
			// back to its column default of -1.
			if (meta.created() > -1) {
				fields.put(DSL.field("iat"), new Timestamp(meta.created()));
			}

			if (meta.lifespan() > -1) {
				// The lifespan is stored in whole seconds, so any sub-second part is truncated:
				// 90500 ms is stored as 90.
				fields.put(DSL.field("rol"), TimeUnit.MILLISECONDS.toSeconds(meta.lifespan()));
			}
		}

		// The record names "uri" as its key column, matching the primary key in every table
		// statement.
		return new ImmutableSQLRecord("uri", fields);
		
	}


	@Override
	public InfinispanEntry<RequestJWTURI, RequestJWTClaims> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {

		URI requestURI = ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("uri", String.class));
		ClientID clientID = new ClientID(sqlRecord.get("client_id", String.class));
		// The tenant is read only in multi-tenant mode, the same condition under which the column
		// is created and written.
		TID tenantID = _isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;

		JWTClaimsSet claims;
		Issuer tenantIssuerInPAR = null;

		try {
			claims = JWTClaimsSet.parse(sqlRecord.get("clm", String.class));
			// A "t_iss" claim marks an entry written with a tenant issuer. It is moved into
			// tenantIssuerInPAR, and the claim is rebuilt as null so it does not read back as a
			// request claim.
			if (claims.getClaim("t_iss") != null) {
				tenantIssuerInPAR = new Issuer(claims.getStringClaim("t_iss"));
				claims = new JWTClaimsSet.Builder(claims).claim("t_iss", null).build();
			}
		} catch (ParseException e) {
			// The JSON parse failure is rethrown as a PersistenceException that keeps the original
			// message.
			throw new PersistenceException(e.getMessage(), e);
		}

		String fragment = sqlRecord.get("frg", String.class);

		RequestJWTClaims requestJWTClaims = new RequestJWTClaims(clientID, claims, fragment, tenantIssuerInPAR, tenantID);

		InternalMetadataBuilder metadataBuilder = new InternalMetadataBuilder();

		Instant iat = SQLFieldTransformer.parseInstant(sqlRecord.get("iat", Timestamp.class));

		if (iat != null) {
			metadataBuilder = metadataBuilder.created(iat.toEpochMilli());
		}

		// The null check comes before unboxing to a primitive long, which would throw for a NULL
		// column.
		if (sqlRecord.get("rol") != null) {
			long lifetime = sqlRecord.get("rol", Long.class);

			// Only positive values set a lifespan, so the -1 default and 0 both leave the entry
			// without expiry. For example, a stored 90 becomes a 90-second lifespan.
			if (lifetime > 0) {
				metadataBuilder = metadataBuilder.lifespan(lifetime, TimeUnit.SECONDS);
			}
		}

		return new InfinispanEntry<>(new RequestJWTURI(requestURI), requestJWTClaims, metadataBuilder.build());
	}
}
