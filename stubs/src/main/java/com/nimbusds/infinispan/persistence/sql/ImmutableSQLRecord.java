// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.sql;


import java.util.*;

import org.jooq.Field;
import org.jooq.impl.DSL;


/**
 * Immutable SQL record.
 */
public final class ImmutableSQLRecord implements SQLRecord {

	private final List<Field<?>> keyColumns;

	private final Map<Field<?>,Object> fields;


	public ImmutableSQLRecord(final String keyColumn, final Map<Field<?>,?> fields) {
		this(List.of(DSL.field(DSL.name(keyColumn))), fields);
	}


	public ImmutableSQLRecord(final List<? extends Field<?>> keyColumns, final Map<Field<?>,?> fields) {
		if (keyColumns.isEmpty()) {
			throw new IllegalArgumentException("At least one key column must be specified");
		}
		this.keyColumns = List.copyOf(keyColumns);
		this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
	}


	@Override
	public List<Field<?>> getKeyColumns() {
		return keyColumns;
	}


	@Override
	public Map<Field<?>,Object> getFields() {
		return fields;
	}
}
