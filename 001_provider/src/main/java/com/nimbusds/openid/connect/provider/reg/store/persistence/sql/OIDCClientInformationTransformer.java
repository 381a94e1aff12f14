/*
 * Converts OpenID Connect client registrations between cache entries and rows of the clients SQL
 * table, and supplies the SQL that creates or upgrades that table. getCreateTableStatement builds
 * a CREATE TABLE for one of four dialects. getTransformTableStatements adds any later column that
 * an existing table lacks. toSQLRecord flattens the client information and its metadata into
 * column values, and toInfinispanEntry reads the same columns back into a new object. Every method
 * branches on the inherited sqlDialect and isMultiTenant fields, which decide the column types and
 * whether a tid column and a composite primary key exist, so column names must match across all
 * four methods.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLTableTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TID;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * OpenID Connect client information transformer for an SQL database.
 */
@ThreadSafe
public class OIDCClientInformationTransformer extends ClientIDKeyBasedTransformer<OIDCClientInformation> implements SQLTableTransformer {



	/**
	 * The default database table name.
	 */
	public static final String TABLE_NAME = "clients";


	/**
	 * Returns the create table SQL statement for the clients table.
	 *
	 * @return The {@code CREATE TABLE} SQL statement.
	 */
	public String getCreateTableStatement() {

		// H2 stores list-valued settings as ARRAY columns and language-tagged values as wide
		// VARCHARs. In multi-tenant mode a NOT NULL tid column is added and the primary key
		// becomes (client_id, tid), so the same client ID can exist once per tenant. The five
		// BOOLEAN NOT NULL columns mean every insert must carry a value for each of them, which
		// toSQLRecord does.
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (client_id VARCHAR(100) NOT NULL," +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "") +
				"client_id_issued_at TIMESTAMP NULL," +
				"registration_client_uri VARCHAR(1000)," +
				"registration_access_token VARCHAR(1000)," +
				"client_secret VARCHAR(500)," +
				"client_secret_expires_at TIMESTAMP NULL," +
				"grant_types ARRAY," +
				"response_types ARRAY," +
				"redirect_uris ARRAY," +
				"scope ARRAY," +
				"token_endpoint_auth_method VARCHAR(100)," +
				"token_endpoint_auth_signing_alg VARCHAR(10)," +
				"jwks_uri VARCHAR(1000)," +
				"jwks VARCHAR(50000)," +
				"contacts ARRAY," +

				"client_name VARCHAR(7500)," +
				"client_uri VARCHAR(7500)," +
				"logo_uri VARCHAR(7500)," +
				"policy_uri VARCHAR(7500)," +
				"tos_uri VARCHAR(7500)," +

				"software_id VARCHAR(500)," +
				"software_version VARCHAR(500)," +
				"application_type VARCHAR(20)," +
				"subject_type VARCHAR(20)," +
				"sector_identifier_uri VARCHAR(1000)," +

				"request_uris ARRAY," +
				"request_object_signing_alg VARCHAR(10)," +
				"request_object_encryption_alg VARCHAR(50)," +
				"request_object_encryption_enc VARCHAR(50)," +
				"authorization_signed_response_alg VARCHAR(10)," +
				"authorization_encrypted_response_alg VARCHAR(50)," +
				"authorization_encrypted_response_enc VARCHAR(50)," +
				"require_pushed_authorization_requests BOOLEAN NOT NULL," +

				"tls_client_auth_subject_dn VARCHAR(200)," +
				"tls_client_auth_san_dns VARCHAR(100)," +
				"tls_client_auth_san_uri VARCHAR(100)," +
				"tls_client_auth_san_ip VARCHAR(45)," +
				"tls_client_auth_san_email VARCHAR(100)," +
				"tls_client_certificate_bound_access_tokens BOOLEAN NOT NULL," +

				"id_token_signed_response_alg VARCHAR(10)," +
				"id_token_encrypted_response_alg VARCHAR(50)," +
				"id_token_encrypted_response_enc VARCHAR(50)," +
				"userinfo_signed_response_alg VARCHAR(10)," +
				"userinfo_encrypted_response_alg VARCHAR(50)," +
				"userinfo_encrypted_response_enc VARCHAR(50)," +
				"default_max_age BIGINT DEFAULT -1," +
				"require_auth_time BOOLEAN NOT NULL," +
				"default_acr_values ARRAY," +
				"initiate_login_uri VARCHAR(1000)," +

				"frontchannel_logout_uri VARCHAR(1000)," +
				"frontchannel_logout_session_required BOOLEAN NOT NULL," +

				"backchannel_logout_uri VARCHAR(1000)," +
				"backchannel_logout_session_required BOOLEAN NOT NULL," +
				"post_logout_redirect_uris ARRAY," +

				"data VARCHAR(10000)," +

				"PRIMARY KEY " + (isMultiTenant ? "(client_id, tid)" : "(client_id)") + ")";
		}

		// MySQL keeps lists, language-tagged values, jwks and the custom data as JSON columns; the
		// table character set is appended after the closing parenthesis of the column list.
		if (SQLDialect.MYSQL.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (client_id VARCHAR(100) NOT NULL," +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "") +
				"client_id_issued_at TIMESTAMP NULL," +
				"registration_client_uri VARCHAR(1000)," +
				"registration_access_token VARCHAR(1000)," +
				"client_secret VARCHAR(500)," +
				"client_secret_expires_at TIMESTAMP NULL," +
				"grant_types JSON," +
				"response_types JSON," +
				"redirect_uris JSON," +
				"scope JSON," +
				"token_endpoint_auth_method VARCHAR(100)," +
				"token_endpoint_auth_signing_alg VARCHAR(10)," +
				"jwks_uri VARCHAR(1000)," +
				"jwks JSON," +
				"contacts JSON," +

				"client_name JSON," +
				"client_uri JSON," +
				"logo_uri JSON," +
				"policy_uri JSON," +
				"tos_uri JSON," +

				"software_id VARCHAR(500)," +
				"software_version VARCHAR(500)," +
				"application_type VARCHAR(20)," +
				"subject_type VARCHAR(20)," +
				"sector_identifier_uri VARCHAR(1000)," +

				"request_uris JSON," +
				"request_object_signing_alg VARCHAR(10)," +
				"request_object_encryption_alg VARCHAR(50)," +
				"request_object_encryption_enc VARCHAR(50)," +
				"authorization_signed_response_alg VARCHAR(10)," +
				"authorization_encrypted_response_alg VARCHAR(50)," +
				"authorization_encrypted_response_enc VARCHAR(50)," +
				"require_pushed_authorization_requests BOOLEAN NOT NULL," +

				"tls_client_auth_subject_dn VARCHAR(200)," +
				"tls_client_auth_san_dns VARCHAR(100)," +
				"tls_client_auth_san_uri VARCHAR(100)," +
				"tls_client_auth_san_ip VARCHAR(45)," +
				"tls_client_auth_san_email VARCHAR(100)," +
				"tls_client_certificate_bound_access_tokens BOOLEAN NOT NULL," +

				"id_token_signed_response_alg VARCHAR(10)," +
				"id_token_encrypted_response_alg VARCHAR(50)," +
				"id_token_encrypted_response_enc VARCHAR(50)," +
				"userinfo_signed_response_alg VARCHAR(10)," +
				"userinfo_encrypted_response_alg VARCHAR(50)," +
				"userinfo_encrypted_response_enc VARCHAR(50)," +
				"default_max_age BIGINT DEFAULT -1," +
				"require_auth_time BOOLEAN NOT NULL," +
				"default_acr_values JSON," +
				"initiate_login_uri VARCHAR(1000)," +

				"frontchannel_logout_uri VARCHAR(1000)," +
				"frontchannel_logout_session_required BOOLEAN NOT NULL," +

				"backchannel_logout_uri VARCHAR(1000)," +
				"backchannel_logout_session_required BOOLEAN NOT NULL," +
				"post_logout_redirect_uris JSON," +

				"data JSON," +

				"PRIMARY KEY " + (isMultiTenant ? "(client_id, tid)" : "(client_id)") + ") CHARACTER SET utf8";
		}

		// PostgreSQL uses TEXT for scalar values, TEXT[] arrays for lists, and JSON for the
		// language-tagged columns and custom data, while jwks stays plain TEXT. The primary key
		// constraint is named pk_clients.
		if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (client_id TEXT NOT NULL," +
				(isMultiTenant ? "tid TEXT NOT NULL," : "") +
				"client_id_issued_at TIMESTAMP NULL," +
				"registration_client_uri TEXT," +
				"registration_access_token TEXT," +
				"client_secret TEXT," +
				"client_secret_expires_at TIMESTAMP NULL," +
				"grant_types TEXT[]," +
				"response_types TEXT[]," +
				"redirect_uris TEXT[]," +
				"scope TEXT[]," +
				"token_endpoint_auth_method TEXT," +
				"token_endpoint_auth_signing_alg TEXT," +
				"jwks_uri TEXT," +
				"jwks TEXT," +
				"contacts TEXT[]," +

				"client_name JSON," +
				"client_uri JSON," +
				"logo_uri JSON," +
				"policy_uri JSON," +
				"tos_uri JSON," +

				"software_id TEXT," +
				"software_version TEXT," +
				"application_type TEXT," +
				"subject_type TEXT," +
				"sector_identifier_uri TEXT," +

				"request_uris TEXT[]," +
				"request_object_signing_alg TEXT," +
				"request_object_encryption_alg TEXT," +
				"request_object_encryption_enc TEXT," +
				"authorization_signed_response_alg TEXT," +
				"authorization_encrypted_response_alg TEXT," +
				"authorization_encrypted_response_enc TEXT," +
				"require_pushed_authorization_requests BOOLEAN NOT NULL," +

				"tls_client_auth_subject_dn TEXT," +
				"tls_client_auth_san_dns TEXT," +
				"tls_client_auth_san_uri TEXT," +
				"tls_client_auth_san_ip TEXT," +
				"tls_client_auth_san_email TEXT," +
				"tls_client_certificate_bound_access_tokens BOOLEAN NOT NULL," +

				"id_token_signed_response_alg TEXT," +
				"id_token_encrypted_response_alg TEXT," +
				"id_token_encrypted_response_enc TEXT," +
				"userinfo_signed_response_alg TEXT," +
				"userinfo_encrypted_response_alg TEXT," +
				"userinfo_encrypted_response_enc TEXT," +
				"default_max_age BIGINT DEFAULT -1," +
				"require_auth_time BOOLEAN NOT NULL," +
				"default_acr_values TEXT[]," +
				"initiate_login_uri TEXT," +

				"frontchannel_logout_uri TEXT," +
				"frontchannel_logout_session_required BOOLEAN NOT NULL," +

				"backchannel_logout_uri TEXT," +
				"backchannel_logout_session_required BOOLEAN NOT NULL," +
				"post_logout_redirect_uris TEXT[]," +

				"data JSON," +

				"CONSTRAINT pk_clients PRIMARY KEY " + (isMultiTenant ? "(client_id, tid)" : "(client_id)") + ")";
		}

		// The SQL Server dialect is matched by its enum name string rather than by a constant. Its
		// statement first checks sysobjects for a user table (xtype 'U') named clients and runs
		// CREATE TABLE only when none exists. Lists are stored in bounded VARCHARs, booleans as
		// BIT, timestamps as DATETIME, and client_name and data as NVARCHAR so they can hold
		// Unicode text.
		if ("SQLSERVER2016".equals(sqlDialect.name())) {
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') CREATE TABLE " + TABLE_NAME + " (client_id VARCHAR(80) NOT NULL," +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "") +
				"client_id_issued_at DATETIME NULL," +
				"registration_client_uri VARCHAR(200)," +
				"registration_access_token VARCHAR(200)," +
				"client_secret VARCHAR(200)," +
				"client_secret_expires_at DATETIME NULL," +
				"grant_types VARCHAR(200)," +
				"response_types VARCHAR(200)," +
				"redirect_uris VARCHAR(1000)," +
				"scope VARCHAR(2000)," +
				"token_endpoint_auth_method VARCHAR(100)," +
				"token_endpoint_auth_signing_alg VARCHAR(20)," +
				"jwks_uri VARCHAR(200)," +
				"jwks VARCHAR(4000)," +
				"contacts VARCHAR(200)," +

				"client_name NVARCHAR(2000)," +
				"client_uri VARCHAR(1000)," +
				"logo_uri VARCHAR(1000)," +
				"policy_uri VARCHAR(1000)," +
				"tos_uri VARCHAR(1000)," +

				"software_id VARCHAR(100)," +
				"software_version VARCHAR(100)," +
				"application_type VARCHAR(20)," +
				"subject_type VARCHAR(20)," +
				"sector_identifier_uri VARCHAR(200)," +

				"request_uris VARCHAR(1000)," +
				"request_object_signing_alg VARCHAR(10)," +
				"request_object_encryption_alg VARCHAR(50)," +
				"request_object_encryption_enc VARCHAR(50)," +
				"authorization_signed_response_alg VARCHAR(10)," +
				"authorization_encrypted_response_alg VARCHAR(50)," +
				"authorization_encrypted_response_enc VARCHAR(50)," +
				"require_pushed_authorization_requests BIT NOT NULL," +

				"tls_client_auth_subject_dn VARCHAR(200)," +
				"tls_client_auth_san_dns VARCHAR(100)," +
				"tls_client_auth_san_uri VARCHAR(100)," +
				"tls_client_auth_san_ip VARCHAR(45)," +
				"tls_client_auth_san_email VARCHAR(100)," +
				"tls_client_certificate_bound_access_tokens BIT NOT NULL," +

				"id_token_signed_response_alg VARCHAR(10)," +
				"id_token_encrypted_response_alg VARCHAR(50)," +
				"id_token_encrypted_response_enc VARCHAR(50)," +
				"userinfo_signed_response_alg VARCHAR(10)," +
				"userinfo_encrypted_response_alg VARCHAR(50)," +
				"userinfo_encrypted_response_enc VARCHAR(50)," +
				"default_max_age BIGINT DEFAULT -1," +
				"require_auth_time BIT NOT NULL," +
				"default_acr_values VARCHAR(200)," +
				"initiate_login_uri VARCHAR(200)," +

				"frontchannel_logout_uri VARCHAR(200)," +
				"frontchannel_logout_session_required BIT NOT NULL," +

				"backchannel_logout_uri VARCHAR(200)," +
				"backchannel_logout_session_required BIT NOT NULL," +
				"post_logout_redirect_uris VARCHAR(1000)," +

				"data NVARCHAR(2000)," +

				"CONSTRAINT pk_clients PRIMARY KEY " + (isMultiTenant ? "(client_id, tid)" : "(client_id)") + ")";
		}

		// Only the four exact dialect values tested above are accepted. Any other SQLDialect
		// constant ends here, even another version of the same database, because equals on an enum
		// compares identity.
		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}


	/**
	 * Receives the column names of the existing table and, for each column added after the first
	 * schema, queues an ALTER statement in the current dialect's syntax when that name is absent.
	 * Matching is an exact, case-sensitive List.contains, so the caller must pass lower-case names
	 * like those used here. If every checked column already exists, the result is an empty list.
	 */
	@Override
	public List<String> getTransformTableStatements(final List<String> columnNames) {

		// A LinkedList keeps insertion order, and the statements must run in that order. Some H2
		// and MySQL statements place a new column AFTER a column that an earlier statement in the
		// same list adds, for example tls_client_auth_san_dns after tls_client_auth_subject_dn.
		List<String> alterStatements = new LinkedList<>();

		// The four logout columns are queued only for H2, MySQL and PostgreSQL; for SQL Server no
		// statement is produced for them.
		if (! columnNames.contains("frontchannel_logout_uri")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				// The H2 form uses both IF EXISTS and IF NOT EXISTS, so re-running it is harmless.
				// MySQL, by contrast, relies only on the columnNames check.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS frontchannel_logout_uri VARCHAR(1000) AFTER initiate_login_uri");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN frontchannel_logout_uri VARCHAR(1000) AFTER initiate_login_uri");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				// PostgreSQL has no AFTER clause, so the column is appended at the end of the
				// table. Column position has no effect on reading, because toInfinispanEntry
				// fetches every column by name.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN frontchannel_logout_uri TEXT");
			}
		}

		// Added with DEFAULT FALSE (0 in MySQL) so existing rows get a value. Unlike the CREATE
		// TABLE definition, the column is not declared NOT NULL here.
		if (! columnNames.contains("frontchannel_logout_session_required")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				// All four logout columns go AFTER initiate_login_uri, so each one pushes the
				// earlier ones to the right. If all four are added in one run, the final order is
				// backchannel_logout_session_required, backchannel_logout_uri,
				// frontchannel_logout_session_required, frontchannel_logout_uri, which is the
				// reverse of the CREATE TABLE order.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS frontchannel_logout_session_required BOOLEAN DEFAULT FALSE AFTER initiate_login_uri");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN frontchannel_logout_session_required BOOLEAN DEFAULT 0 AFTER initiate_login_uri");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN frontchannel_logout_session_required BOOLEAN DEFAULT FALSE");
			}
		}

		if (! columnNames.contains("backchannel_logout_uri")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS backchannel_logout_uri VARCHAR(1000) AFTER initiate_login_uri");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN backchannel_logout_uri VARCHAR(1000) AFTER initiate_login_uri");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN backchannel_logout_uri TEXT");
			}
		}

		if (! columnNames.contains("backchannel_logout_session_required")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS backchannel_logout_session_required BOOLEAN DEFAULT FALSE AFTER initiate_login_uri");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN backchannel_logout_session_required BOOLEAN DEFAULT 0 AFTER initiate_login_uri");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN backchannel_logout_session_required BOOLEAN DEFAULT FALSE");
			}
		}

		// The pushed-authorization flag is added with a default so existing rows are filled. H2,
		// PostgreSQL and SQL Server also declare it NOT NULL, matching CREATE TABLE, while MySQL
		// sets only DEFAULT 0.
		if (! columnNames.contains("require_pushed_authorization_requests")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS require_pushed_authorization_requests BOOLEAN NOT NULL DEFAULT FALSE AFTER request_object_encryption_enc");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN require_pushed_authorization_requests BOOLEAN DEFAULT 0 AFTER request_object_encryption_enc");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN require_pushed_authorization_requests BOOLEAN NOT NULL DEFAULT FALSE");
			}
			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				// T-SQL's ALTER TABLE takes ADD without the COLUMN keyword. Adding a NOT NULL
				// column with DEFAULT 0 fills the existing rows with 0.
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD require_pushed_authorization_requests BIT NOT NULL DEFAULT 0");
			}
		}

		// This column is also placed AFTER request_object_encryption_enc. If it is added in the
		// same run as the pushed-authorization column, it ends up directly after
		// request_object_encryption_enc and ahead of require_pushed_authorization_requests.
		if (! columnNames.contains("tls_client_certificate_bound_access_tokens")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS tls_client_certificate_bound_access_tokens BOOLEAN NOT NULL DEFAULT FALSE AFTER request_object_encryption_enc");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN tls_client_certificate_bound_access_tokens BOOLEAN NOT NULL DEFAULT 0 AFTER request_object_encryption_enc");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN tls_client_certificate_bound_access_tokens BOOLEAN NOT NULL DEFAULT FALSE");
			}
			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD tls_client_certificate_bound_access_tokens BIT NOT NULL DEFAULT 0");
			}
		}

		// The H2 and MySQL statements position this column after
		// require_pushed_authorization_requests. That column must therefore exist before this
		// statement runs, which the earlier block ensures whenever it was missing.
		if (! columnNames.contains("tls_client_auth_subject_dn")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS tls_client_auth_subject_dn VARCHAR(200) AFTER require_pushed_authorization_requests");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN tls_client_auth_subject_dn VARCHAR(200) AFTER require_pushed_authorization_requests");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN tls_client_auth_subject_dn TEXT");
			}
			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD tls_client_auth_subject_dn VARCHAR(200)");
			}
		}

		// The SAN columns form a chain: each is placed after the one before it (subject_dn,
		// san_dns, san_uri, san_ip, san_email), so running them in list order reproduces the
		// CREATE TABLE order.
		if (! columnNames.contains("tls_client_auth_san_dns")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS tls_client_auth_san_dns VARCHAR(100) AFTER tls_client_auth_subject_dn");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN tls_client_auth_san_dns VARCHAR(100) AFTER tls_client_auth_subject_dn");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN tls_client_auth_san_dns TEXT");
			}
			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD tls_client_auth_san_dns VARCHAR(100)");
			}
		}

		if (! columnNames.contains("tls_client_auth_san_uri")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS tls_client_auth_san_uri VARCHAR(100) AFTER tls_client_auth_san_dns");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN tls_client_auth_san_uri VARCHAR(100) AFTER tls_client_auth_san_dns");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN tls_client_auth_san_uri TEXT");
			}
			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD tls_client_auth_san_uri VARCHAR(100)");
			}
		}

		if (! columnNames.contains("tls_client_auth_san_ip")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				// VARCHAR(45) matches the CREATE TABLE width for this column in every dialect that
				// has one.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS tls_client_auth_san_ip VARCHAR(45) AFTER tls_client_auth_san_uri");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN tls_client_auth_san_ip VARCHAR(45) AFTER tls_client_auth_san_uri");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN tls_client_auth_san_ip TEXT");
			}
			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD tls_client_auth_san_ip VARCHAR(45)");
			}
		}

		if (! columnNames.contains("tls_client_auth_san_email")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS tls_client_auth_san_email VARCHAR(100) AFTER tls_client_auth_san_ip");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN tls_client_auth_san_email VARCHAR(100) AFTER tls_client_auth_san_ip");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN tls_client_auth_san_email TEXT");
			}
			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD tls_client_auth_san_email VARCHAR(100)");
			}
		}

		// The authorization response algorithms also go after request_object_encryption_enc. If
		// the pushed-authorization column is added in the same run, this column lands before it,
		// as in CREATE TABLE.
		if (! columnNames.contains("authorization_signed_response_alg")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS authorization_signed_response_alg VARCHAR(10) AFTER request_object_encryption_enc");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN authorization_signed_response_alg VARCHAR(10) AFTER request_object_encryption_enc");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN authorization_signed_response_alg TEXT");
			}
			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD authorization_signed_response_alg VARCHAR(10)");
			}
		}

		if (! columnNames.contains("authorization_encrypted_response_alg")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS authorization_encrypted_response_alg VARCHAR(50) AFTER authorization_signed_response_alg");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN authorization_encrypted_response_alg VARCHAR(50) AFTER authorization_signed_response_alg");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN authorization_encrypted_response_alg TEXT");
			}
			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD authorization_encrypted_response_alg VARCHAR(50)");
			}
		}

		// Both encrypted columns are placed after authorization_signed_response_alg. Added
		// together, they end up as signed_alg, encrypted_enc, encrypted_alg, because the later
		// statement inserts in front of the earlier one.
		if (! columnNames.contains("authorization_encrypted_response_enc")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS authorization_encrypted_response_enc VARCHAR(50) AFTER authorization_signed_response_alg");
			}
			if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN authorization_encrypted_response_enc VARCHAR(50) AFTER authorization_signed_response_alg");
			}
			if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME +" ADD COLUMN authorization_encrypted_response_enc TEXT");
			}
			if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD authorization_encrypted_response_enc VARCHAR(50)");
			}
		}

		// No exception is thrown for an unrecognised dialect here, unlike getCreateTableStatement;
		// such a dialect simply receives no statements.
		return alterStatements;
	}


	/**
	 * The table name is fixed and the same in every dialect and tenant mode.
	 */
	@Override
	public String getTableName() {

		return TABLE_NAME;
	}


	/**
	 * Builds a map from jOOQ field to value covering every column of the CREATE TABLE statement.
	 * The tid column is included only when the cache key has a tenant ID. Map order is irrelevant
	 * because columns are matched by name.
	 */
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<ClientIDWithTID, OIDCClientInformation> infinispanEntry) {

		final OIDCClientInformation clientInfo = infinispanEntry.getValue();

		final OIDCClientMetadata clientMeta = clientInfo.getOIDCMetadata();

		// The tenant ID comes from the cache key, not from the stored value, so the same client
		// information may be written under different tenants.
		final TID tenantID = infinispanEntry.getKey().getTenantID();

		Map<Field<?>,Object> fields = new HashMap<>();

		fields.put(DSL.field("client_id"), clientInfo.getID().getValue());

		if (tenantID != null) {
			fields.put(DSL.field("tid"), tenantID.getValue());
		}

		// The secret is split across two columns, its value and its expiration. toInfinispanEntry
		// recombines them with parseSecret, so both columns must be written together.
		fields.put(DSL.field("client_id_issued_at"), ExtendedSQLFieldTransformer.toTimestamp(clientInfo.getIDIssueDate()));
		fields.put(DSL.field("registration_client_uri"), ExtendedSQLFieldTransformer.toSQLString(clientInfo.getRegistrationURI()));
		fields.put(DSL.field("registration_access_token"), ExtendedSQLFieldTransformer.toSQLString(clientInfo.getRegistrationAccessToken()));
		fields.put(DSL.field("client_secret"), ExtendedSQLFieldTransformer.toSQLString(clientInfo.getSecret()));
		fields.put(DSL.field("client_secret_expires_at"), ExtendedSQLFieldTransformer.extractExpirationTimestamp(clientInfo.getSecret()));

		fields.put(DSL.field("grant_types"), ft.toSQLCollection(clientMeta.getGrantTypes()));
		fields.put(DSL.field("response_types"), ft.toSQLCollection(clientMeta.getResponseTypes()));
		fields.put(DSL.field("redirect_uris"), ft.toSQLCollection(clientMeta.getRedirectionURIStrings()));
		fields.put(DSL.field("scope"), ft.toSQLCollection(clientMeta.getScope()));

		fields.put(DSL.field("token_endpoint_auth_method"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getTokenEndpointAuthMethod()));
		fields.put(DSL.field("token_endpoint_auth_signing_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getTokenEndpointAuthJWSAlg()));
		fields.put(DSL.field("jwks_uri"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getJWKSetURI()));
		fields.put(DSL.field("jwks"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getJWKSet()));

		fields.put(DSL.field("contacts"), ft.toSQLCollection(clientMeta.getEmailContacts()));

		// The SQL Server check compares the dialect family name, so it covers any SQL Server
		// version, while the DDL above matches only SQLSERVER2016. Typing the field as the custom
		// NVARCHAR type lets jOOQ bind the language-tagged names as Unicode to match the NVARCHAR
		// column. All language tags are encoded into one string, which parseLangTaggedStrings
		// reads back.
		if ("SQLSERVER".equals(sqlDialect.family().name()))
			fields.put(DSL.field("client_name", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.encodeLanguageTaggedObjects(clientMeta.getNameEntries()));
		else
			fields.put(DSL.field("client_name"), ExtendedSQLFieldTransformer.encodeLanguageTaggedObjects(clientMeta.getNameEntries()));

		// The language-tagged URI columns use untyped fields in every dialect; on SQL Server these
		// columns are plain VARCHAR.
		fields.put(DSL.field("client_uri"), ExtendedSQLFieldTransformer.encodeLanguageTaggedObjects(clientMeta.getURIEntries()));
		fields.put(DSL.field("logo_uri"), ExtendedSQLFieldTransformer.encodeLanguageTaggedObjects(clientMeta.getLogoURIEntries()));
		fields.put(DSL.field("policy_uri"), ExtendedSQLFieldTransformer.encodeLanguageTaggedObjects(clientMeta.getPolicyURIEntries()));
		fields.put(DSL.field("tos_uri"), ExtendedSQLFieldTransformer.encodeLanguageTaggedObjects(clientMeta.getTermsOfServiceURIEntries()));

		fields.put(DSL.field("software_id"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getSoftwareID()));
		fields.put(DSL.field("software_version"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getSoftwareVersion()));
		fields.put(DSL.field("application_type"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getApplicationType()));
		fields.put(DSL.field("subject_type"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getSubjectType()));
		fields.put(DSL.field("sector_identifier_uri"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getSectorIDURI()));

		fields.put(DSL.field("request_uris"), ft.toSQLCollection(clientMeta.getRequestObjectURIs()));
		fields.put(DSL.field("request_object_signing_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getRequestObjectJWSAlg()));
		fields.put(DSL.field("request_object_encryption_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getRequestObjectJWEAlg()));
		fields.put(DSL.field("request_object_encryption_enc"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getRequestObjectJWEEnc()));
		fields.put(DSL.field("authorization_signed_response_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getAuthorizationJWSAlg()));
		fields.put(DSL.field("authorization_encrypted_response_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getAuthorizationJWEAlg()));
		fields.put(DSL.field("authorization_encrypted_response_enc"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getAuthorizationJWEEnc()));
		// Boolean settings are written directly; they fill the NOT NULL boolean columns of the
		// table.
		fields.put(DSL.field("require_pushed_authorization_requests"), clientMeta.requiresPushedAuthorizationRequests());

		// The mutual-TLS subject and SAN values are stored as returned, without a conversion
		// helper, and are read back with plain String gets.
		fields.put(DSL.field("tls_client_auth_subject_dn"), clientMeta.getTLSClientAuthSubjectDN());
		fields.put(DSL.field("tls_client_auth_san_dns"), clientMeta.getTLSClientAuthSanDNS());
		fields.put(DSL.field("tls_client_auth_san_uri"), clientMeta.getTLSClientAuthSanURI());
		fields.put(DSL.field("tls_client_auth_san_ip"), clientMeta.getTLSClientAuthSanIP());
		fields.put(DSL.field("tls_client_auth_san_email"), clientMeta.getTLSClientAuthSanEmail());
		fields.put(DSL.field("tls_client_certificate_bound_access_tokens"), clientMeta.getTLSClientCertificateBoundAccessTokens());

		fields.put(DSL.field("id_token_signed_response_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getIDTokenJWSAlg()));
		fields.put(DSL.field("id_token_encrypted_response_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getIDTokenJWEAlg()));
		fields.put(DSL.field("id_token_encrypted_response_enc"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getIDTokenJWEEnc()));
		fields.put(DSL.field("userinfo_signed_response_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getUserInfoJWSAlg()));
		fields.put(DSL.field("userinfo_encrypted_response_alg"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getUserInfoJWEAlg()));
		fields.put(DSL.field("userinfo_encrypted_response_enc"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getUserInfoJWEEnc()));
		// default_max_age is written as returned by the metadata. The column's DEFAULT -1 applies
		// only when a row omits the column, which this method never does.
		fields.put(DSL.field("default_max_age"), clientMeta.getDefaultMaxAge());
		fields.put(DSL.field("require_auth_time"), clientMeta.requiresAuthTime());
		fields.put(DSL.field("default_acr_values"), ft.toSQLCollection(clientMeta.getDefaultACRs()));
		fields.put(DSL.field("initiate_login_uri"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getInitiateLoginURI()));

		fields.put(DSL.field("frontchannel_logout_uri"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getFrontChannelLogoutURI()));
		fields.put(DSL.field("frontchannel_logout_session_required"), clientMeta.requiresFrontChannelLogoutSession());

		fields.put(DSL.field("backchannel_logout_uri"), ExtendedSQLFieldTransformer.toSQLString(clientMeta.getBackChannelLogoutURI()));
		fields.put(DSL.field("backchannel_logout_session_required"), clientMeta.requiresBackChannelLogoutSession());
		fields.put(DSL.field("post_logout_redirect_uris"), ft.toSQLCollection(clientMeta.getPostLogoutRedirectionURIs()));

		// Only the custom field named data is persisted; other custom fields in the metadata are
		// not written. The cast throws ClassCastException if that field holds anything other than
		// a JSONObject. On SQL Server the value is bound as NVARCHAR, as for client_name.
		if ("SQLSERVER".equals(sqlDialect.family().name()))
			fields.put(DSL.field("data", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString((JSONObject) clientMeta.getCustomField("data")));
		else
			fields.put(DSL.field("data"), ExtendedSQLFieldTransformer.toSQLString((JSONObject) clientMeta.getCustomField("data")));


		// The key columns follow isMultiTenant, not whether this key has a tenant ID. The
		// composite key (client_id, tid) and the single client_id key match the primary key of the
		// DDL.
		if (isMultiTenant) {
			return new ImmutableSQLRecord(Arrays.<Field<?>>asList(DSL.field("client_id"), DSL.field("tid")), fields);
		} else {
			return new ImmutableSQLRecord("client_id", fields);
		}
	}


	/**
	 * Reverses toSQLRecord: every column is fetched by name and converted back into typed metadata
	 * before a new client information object is built. Since every listed column is read, a table
	 * missing a later column must be upgraded with getTransformTableStatements before rows are
	 * loaded.
	 */
	@Override
	public InfinispanEntry<ClientIDWithTID, OIDCClientInformation> toInfinispanEntry(final Record sqlRecord) {

		final ClientID clientID = new ClientID(sqlRecord.get("client_id", String.class));

		// The stored TIMESTAMP is converted back to a java.util.Date for the issue time.
		final Date iat = ExtendedSQLFieldTransformer.parseTimestampIntoDate(sqlRecord.get("client_id_issued_at", Timestamp.class));
		final URI regUri = ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("registration_client_uri", String.class));
		final BearerAccessToken regToken = ExtendedSQLFieldTransformer.parseBearerAccessToken(sqlRecord.get("registration_access_token", String.class));
		// The secret value and its expiry timestamp are passed together, so the expiration written
		// separately by toSQLRecord is restored on the same Secret.
		final Secret secret = ExtendedSQLFieldTransformer.parseSecret(sqlRecord.get("client_secret", String.class), sqlRecord.get("client_secret_expires_at", Timestamp.class));

		// A fresh metadata object starts with its library defaults, and each setter below
		// overwrites one property.
		OIDCClientMetadata clientMeta = new OIDCClientMetadata();

		// Core registration fields

		clientMeta.setGrantTypes(ft.parseGrantTypes("grant_types", sqlRecord));
		clientMeta.setResponseTypes(ft.parseResponseTypes("response_types", sqlRecord));
		clientMeta.setRedirectionURIs(ft.parseURIs("redirect_uris", sqlRecord));
		clientMeta.setScope(ft.parseScope("scope", sqlRecord));
		clientMeta.setTokenEndpointAuthMethod(ClientAuthenticationMethod.parse(sqlRecord.get("token_endpoint_auth_method", String.class)));
		clientMeta.setTokenEndpointAuthJWSAlg(ExtendedSQLFieldTransformer.parseJWSAlg("token_endpoint_auth_signing_alg",sqlRecord));
		clientMeta.setJWKSetURI(ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("jwks_uri", String.class)));
		clientMeta.setJWKSet(ExtendedSQLFieldTransformer.parseJWKSet("jwks", sqlRecord));

		// Client profile

		String[] contacts = ft.parseSQLStringCollection("contacts", sqlRecord);
		// setEmailContacts is called only when the column yields an array, so a missing list
		// leaves the metadata's default untouched. Arrays.asList wraps the array as a fixed-size
		// list.
		if (contacts != null) {
			clientMeta.setEmailContacts(Arrays.asList(contacts));
		}
		Map<LangTag, String> taggedStrings = ExtendedSQLFieldTransformer.parseLangTaggedStrings(sqlRecord.get(
				"client_name", String.class));
		// Each language tag becomes a separate setName call. The helper's result is iterated
		// without a null check, so it must return a map, possibly empty.
		taggedStrings.forEach((langTag, name) -> clientMeta.setName(name, langTag));

		// taggedURIs is reused for the four URI columns; each parse result is applied through its
		// own setter before the variable is reassigned.
		Map<LangTag, URI> taggedURIs = ExtendedSQLFieldTransformer.parseLangTaggedURIs(sqlRecord.get("client_uri", String.class));
		taggedURIs.forEach((langTag, uri) -> clientMeta.setURI(uri, langTag));

		taggedURIs = ExtendedSQLFieldTransformer.parseLangTaggedURIs(sqlRecord.get("logo_uri", String.class));
		taggedURIs.forEach((langTag, uri) -> clientMeta.setLogoURI(uri, langTag));

		taggedURIs = ExtendedSQLFieldTransformer.parseLangTaggedURIs(sqlRecord.get("policy_uri", String.class));
		taggedURIs.forEach((langTag, uri) -> clientMeta.setPolicyURI(uri, langTag));

		taggedURIs = ExtendedSQLFieldTransformer.parseLangTaggedURIs(sqlRecord.get("tos_uri", String.class));
		taggedURIs.forEach((langTag, uri) -> clientMeta.setTermsOfServiceURI(uri, langTag));

		clientMeta.setSoftwareID(ExtendedSQLFieldTransformer.parseSoftwareID(sqlRecord.get("software_id", String.class)));
		clientMeta.setSoftwareVersion(ExtendedSQLFieldTransformer.parseSoftwareVersion(sqlRecord.get("software_version", String.class)));
		clientMeta.setApplicationType(ExtendedSQLFieldTransformer.parseApplicationType(sqlRecord.get("application_type", String.class)));
		clientMeta.setSubjectType(ExtendedSQLFieldTransformer.parseSubjectType(sqlRecord.get("subject_type", String.class)));
		clientMeta.setSectorIDURI(ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("sector_identifier_uri", String.class)));

		// Request object

		clientMeta.setRequestObjectURIs(ft.parseURIs("request_uris", sqlRecord));
		clientMeta.setRequestObjectJWSAlg(ExtendedSQLFieldTransformer.parseJWSAlg("request_object_signing_alg", sqlRecord));
		clientMeta.setRequestObjectJWEAlg(ExtendedSQLFieldTransformer.parseJWEAlg("request_object_encryption_alg", sqlRecord));
		clientMeta.setRequestObjectJWEEnc(ExtendedSQLFieldTransformer.parseJWEEnc("request_object_encryption_enc", sqlRecord));

		// Authorisation response, pushed authorisation requests

		clientMeta.setAuthorizationJWSAlg(ExtendedSQLFieldTransformer.parseJWSAlg("authorization_signed_response_alg", sqlRecord));
		clientMeta.setAuthorizationJWEAlg(ExtendedSQLFieldTransformer.parseJWEAlg("authorization_encrypted_response_alg", sqlRecord));
		clientMeta.setAuthorizationJWEEnc(ExtendedSQLFieldTransformer.parseJWEEnc("authorization_encrypted_response_enc", sqlRecord));
		// The flag is read as a Boolean object from a column that CREATE TABLE declares NOT NULL.
		clientMeta.requiresPushedAuthorizationRequests(sqlRecord.get("require_pushed_authorization_requests", Boolean.class));

		// Mutual TLS

		clientMeta.setTLSClientAuthSubjectDN(sqlRecord.get("tls_client_auth_subject_dn", String.class));
		clientMeta.setTLSClientAuthSanDNS(sqlRecord.get("tls_client_auth_san_dns", String.class));
		clientMeta.setTLSClientAuthSanURI(sqlRecord.get("tls_client_auth_san_uri", String.class));
		clientMeta.setTLSClientAuthSanIP(sqlRecord.get("tls_client_auth_san_ip", String.class));
		clientMeta.setTLSClientAuthSanEmail(sqlRecord.get("tls_client_auth_san_email", String.class));
		clientMeta.setTLSClientCertificateBoundAccessTokens(sqlRecord.get("tls_client_certificate_bound_access_tokens", Boolean.class));

		// ID Token, UserInfo

		clientMeta.setIDTokenJWSAlg(ExtendedSQLFieldTransformer.parseJWSAlg("id_token_signed_response_alg", sqlRecord));
		clientMeta.setIDTokenJWEAlg(ExtendedSQLFieldTransformer.parseJWEAlg("id_token_encrypted_response_alg", sqlRecord));
		clientMeta.setIDTokenJWEEnc(ExtendedSQLFieldTransformer.parseJWEEnc("id_token_encrypted_response_enc", sqlRecord));
		clientMeta.setUserInfoJWSAlg(ExtendedSQLFieldTransformer.parseJWSAlg("userinfo_signed_response_alg", sqlRecord));
		clientMeta.setUserInfoJWEAlg(ExtendedSQLFieldTransformer.parseJWEAlg("userinfo_encrypted_response_alg", sqlRecord));
		clientMeta.setUserInfoJWEEnc(ExtendedSQLFieldTransformer.parseJWEEnc("userinfo_encrypted_response_enc", sqlRecord));
		// The BIGINT column is requested as Integer, leaving the numeric conversion to jOOQ.
		clientMeta.setDefaultMaxAge(sqlRecord.get("default_max_age", Integer.class));
		clientMeta.requiresAuthTime(sqlRecord.get("require_auth_time", Boolean.class));
		clientMeta.setDefaultACRs(ft.parseACRList("default_acr_values", sqlRecord));

		// initiate_login_uri is converted back from its string form by the same URI helper used
		// for the other single URI columns.
		clientMeta.setInitiateLoginURI(ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("initiate_login_uri", String.class)));

		// Front-channel log out

		clientMeta.setFrontChannelLogoutURI(ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("frontchannel_logout_uri", String.class)));
		clientMeta.requiresFrontChannelLogoutSession(sqlRecord.get("frontchannel_logout_session_required", Boolean.class));

		// Back-channel log out

		clientMeta.setBackChannelLogoutURI(ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("backchannel_logout_uri", String.class)));
		clientMeta.requiresBackChannelLogoutSession(sqlRecord.get("backchannel_logout_session_required", Boolean.class));
		// The post-logout redirect URIs are parsed by the same call used for redirect_uris and
		// request_uris.
		clientMeta.setPostLogoutRedirectionURIs(ft.parseURIs("post_logout_redirect_uris", sqlRecord));

		// Custom data

		JSONObject data = ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("data", String.class));
		// The custom field is set only when a JSON object was parsed, so a row without data leaves
		// the metadata without a data field, mirroring what toSQLRecord writes.
		if (data != null) {
			clientMeta.setCustomField("data", data);
		}

		// tid is read only in multi-tenant mode; otherwise the rebuilt key has a null tenant ID.
		// In single-tenant mode toSQLRecord writes tid only when the key has one, so this keeps
		// the two directions consistent.
		final TID tenantID =  isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;

		// The client information is rebuilt from the same parts that toSQLRecord takes apart:
		// client ID, issue date, metadata, secret, registration URI and registration token.
		return new InfinispanEntry<>(new ClientIDWithTID(clientID, tenantID), new OIDCClientInformation(clientID, iat, clientMeta, secret, regUri, regToken), null);
	}
}
