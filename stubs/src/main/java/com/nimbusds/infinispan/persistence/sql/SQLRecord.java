// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.sql;


import java.util.List;
import java.util.Map;

import org.jooq.Field;


/**
 * An SQL record (row) to write: its key column(s) and fields.
 */
public interface SQLRecord {


	List<Field<?>> getKeyColumns();


	Map<Field<?>,Object> getFields();
}
