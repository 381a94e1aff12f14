// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.sql;


import org.jooq.Record;


/**
 * An SQL record (row) read from the database.
 */
public interface RetrievedSQLRecord {


	/**
	 * Returns the value of a column, converted to the given type;
	 * {@code null} if SQL NULL.
	 */
	<T> T get(String columnName, Class<T> type);


	/**
	 * Returns the value of a column, {@code null} if SQL NULL.
	 */
	Object get(String columnName);


	/**
	 * Returns the underlying jOOQ record.
	 */
	Record getJOOQRecord();


	/**
	 * Wraps a jOOQ record.
	 */
	static RetrievedSQLRecord of(final Record record) {
		return new RetrievedSQLRecord() {
			@Override
			public <T> T get(final String columnName, final Class<T> type) {
				return record.get(columnName, type);
			}


			@Override
			public Object get(final String columnName) {
				return record.get(columnName);
			}


			@Override
			public Record getJOOQRecord() {
				return record;
			}
		};
	}
}
