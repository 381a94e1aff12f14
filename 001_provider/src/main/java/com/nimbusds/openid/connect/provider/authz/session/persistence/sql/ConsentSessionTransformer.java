/*
 * Converts consent sessions to and from rows of the consent_sessions table. The base class
 * supplies the table layout, the row building and the iat and asl metadata columns.
 */
package com.nimbusds.openid.connect.provider.authz.session.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Record;

/**
 * Consent session transformer for persistent storage.
 */
@ThreadSafe
public class ConsentSessionTransformer extends AuthorizationSessionTransformer<ConsentSession> {


	/**
	 * The name of table used by default.
	 */
	public static final String TABLE_NAME = "consent_sessions";


	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<String, ConsentSession> cacheEntry) {

		return createSQLRecord(cacheEntry);
	}


	@Override
	public InfinispanEntry<String, ConsentSession> toInfinispanEntry(final Record sqlRecord) {

		// The key comes from the sid column. The session is parsed from the JSON text in the
		// session column.
		String sid = sqlRecord.get("sid", String.class);

		ConsentSession session;
		try {
			session = ConsentSession.parse(JSONObjectUtils.parse(sqlRecord.get("session", String.class)));
		} catch (ParseException e) {
			// Invalid session JSON is rethrown as a PersistenceException that keeps the parse
			// message.
			throw new PersistenceException(e.getMessage(), e);
		}

		// The creation time and lifespan come from the iat and asl columns through the shared
		// helper.
		InternalMetadata ispnMetadata = parseInfinispanEntryMetadata(sqlRecord);

		return new InfinispanEntry<>(sid, session, ispnMetadata);
	}
}
