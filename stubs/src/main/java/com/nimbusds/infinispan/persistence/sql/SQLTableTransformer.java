// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.sql;


import java.util.List;


/**
 * Upgrades an existing SQL table to the current schema.
 */
public interface SQLTableTransformer {


	/**
	 * Returns the statements (e.g. ALTER TABLE) to bring a table with the
	 * given columns up to date, empty if none.
	 */
	List<String> getTransformTableStatements(List<String> existingColumnNames);
}
