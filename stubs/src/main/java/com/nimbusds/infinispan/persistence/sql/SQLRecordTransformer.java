// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.sql;


import java.util.Collection;

import org.jooq.Condition;
import org.jooq.Record;
import org.jooq.SQLDialect;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;


/**
 * Transforms Infinispan entries to SQL records and back. Implementations
 * override one of the two {@code toInfinispanEntry} methods.
 */
public interface SQLRecordTransformer<K,V> {


	/**
	 * Initialisation parameters.
	 */
	interface InitParameters {


		/**
		 * Returns the SQL dialect of the database.
		 */
		SQLDialect sqlDialect();
	}


	default void init(final InitParameters initParameters) {
	}


	String getCreateTableStatement();


	String getTableName();


	/**
	 * Returns the conditions (WHERE) selecting the record of a key.
	 */
	Collection<Condition> resolveSelectionConditions(K key);


	SQLRecord toSQLRecord(InfinispanEntry<K,V> infinispanEntry);


	default InfinispanEntry<K,V> toInfinispanEntry(final Record sqlRecord) {
		return toInfinispanEntry(RetrievedSQLRecord.of(sqlRecord));
	}


	default InfinispanEntry<K,V> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		return toInfinispanEntry(sqlRecord.getJOOQRecord());
	}
}
