// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.store;


/**
 * Marker interface of a data store.
 */
public interface Store {
}
