package com.nimbusds.openid.connect.provider.common.persistence.sql;

import java.util.Map;

import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/**
 * Base class of the SQL record transformers, holding the SQL dialect and
 * helpers for dialect-specific columns.
 */
public abstract class BaseSQLRecordTransformer {
	
	
	/**
	 * The SQL dialect, set by the subclass on initialisation.
	 */
	protected SQLDialect sqlDialect;
	
	
	/**
	 * Puts a long string (e.g. JSON) value into the specified SQL record
	 * fields. For Oracle the value is bound as a CLOB, for the other
	 * dialects as a plain string.
	 *
	 * @param fields     The SQL record fields. Must not be {@code null}.
	 * @param columnName The column name. Must not be {@code null}.
	 * @param value      The string value, {@code null} if none.
	 */
	protected void setLongStringField(final Map<Field<?>, Object> fields, final String columnName, final String value) {
		
		if (sqlDialect != null && sqlDialect.name().startsWith("ORACLE")) {
			fields.put(DSL.field(DSL.name(columnName), SQLDataType.CLOB), value);
		} else {
			fields.put(DSL.field(columnName), value);
		}
	}
}
