// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.sql.transformers;


import java.sql.Array;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Record;
import org.jooq.SQLDialect;


/**
 * Transforms Java values to SQL field values and back. String collections
 * are stored as SQL arrays in H2 and PostgreSQL and as JSON array text in
 * the other databases.
 */
public class SQLFieldTransformer {


	/**
	 * The SQL dialect.
	 */
	protected final SQLDialect sqlDialect;


	public SQLFieldTransformer(final SQLDialect sqlDialect) {
		this.sqlDialect = sqlDialect;
	}


	private boolean hasArrays() {
		SQLDialect family = sqlDialect.family();
		return family == SQLDialect.H2 || family == SQLDialect.POSTGRES || family == SQLDialect.HSQLDB;
	}


	/**
	 * Returns the SQL value of a collection, its elements as strings;
	 * {@code null} if the collection is {@code null}.
	 */
	public Object toSQLCollection(final Collection<?> collection) {
		if (collection == null) {
			return null;
		}
		List<String> strings = new ArrayList<>(collection.size());
		for (Object o: collection) {
			strings.add(o.toString());
		}
		if (hasArrays()) {
			return strings.toArray(new String[0]);
		}
		JSONArray array = new JSONArray();
		array.addAll(strings);
		return array.toJSONString(JSONStyle.LT_COMPRESS);
	}


	/**
	 * Parses a string collection from a record field stored by
	 * {@link #toSQLCollection}.
	 *
	 * @return The strings, {@code null} if SQL NULL.
	 */
	public String[] parseSQLStringCollection(final String fieldName, final Record sqlRecord) {

		Object value = sqlRecord.get(fieldName);

		if (value == null) {
			return null;
		}
		if (value instanceof Array) {
			try {
				value = ((Array)value).getArray();
			} catch (SQLException e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}
		if (value instanceof Object[]) {
			Object[] items = (Object[])value;
			String[] out = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				out[i] = items[i] != null ? items[i].toString() : null;
			}
			return out;
		}
		String s = value.toString().trim();
		if (s.startsWith("[")) {
			try {
				JSONArray array = new JSONParser(JSONParser.MODE_JSON_SIMPLE).parse(s, JSONArray.class);
				String[] out = new String[array.size()];
				for (int i = 0; i < array.size(); i++) {
					out[i] = array.get(i) != null ? array.get(i).toString() : null;
				}
				return out;
			} catch (ParseException e) {
				throw new PersistenceException("Invalid JSON array in " + fieldName + ": " + e.getMessage(), e);
			}
		}
		return s.isEmpty() ? new String[0] : s.split("\\s+");
	}


	/**
	 * Returns the instant of an SQL timestamp, {@code null} if
	 * {@code null}.
	 */
	public static Instant parseInstant(final Timestamp timestamp) {
		return timestamp != null ? timestamp.toInstant() : null;
	}


	/**
	 * Returns the SQL timestamp of an instant, {@code null} if
	 * {@code null}.
	 */
	public static Timestamp toTimestamp(final Instant instant) {
		return instant != null ? Timestamp.from(instant) : null;
	}


	/**
	 * Returns the string of an object, {@code null} (SQL NULL) if
	 * {@code null}.
	 */
	public static String toString(final Object o) {
		return o != null ? o.toString() : null;
	}


	/**
	 * Returns the JSON text of a JSON object, {@code null} (SQL NULL) if
	 * {@code null}.
	 */
	public static String toSQLString(final JSONObject jsonObject) {
		return jsonObject != null ? JSONObject.toJSONString((Map<String,?>)jsonObject, JSONStyle.LT_COMPRESS) : null;
	}


	/**
	 * Parses a JSON object, {@code null} if {@code null}.
	 *
	 * @throws PersistenceException If the JSON is invalid.
	 */
	public static JSONObject parseJSONObject(final String json) {
		if (json == null) {
			return null;
		}
		try {
			return new JSONParser(JSONParser.MODE_JSON_SIMPLE).parse(json, JSONObject.class);
		} catch (ParseException e) {
			throw new PersistenceException("Invalid JSON object: " + e.getMessage(), e);
		}
	}
}
