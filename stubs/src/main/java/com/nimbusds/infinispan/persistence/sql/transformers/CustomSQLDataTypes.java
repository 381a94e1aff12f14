// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.sql.transformers;


import org.jooq.DataType;
import org.jooq.impl.SQLDataType;


/**
 * Custom SQL data types.
 */
public final class CustomSQLDataTypes {


	/**
	 * SQL Server Unicode string (NVARCHAR).
	 */
	public static final DataType<String> SQLSERVER_NVARCHAR = SQLDataType.NVARCHAR;


	private CustomSQLDataTypes() {}
}
