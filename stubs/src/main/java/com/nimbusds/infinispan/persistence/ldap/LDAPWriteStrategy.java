// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.ldap;


/**
 * How an entry is written to the directory.
 */
public enum LDAPWriteStrategy {

	/**
	 * Try LDAP add first, on "entry already exists" fall back to modify.
	 */
	TRY_LDAP_ADD_FIRST,

	/**
	 * Try LDAP modify first, on "no such object" fall back to add.
	 */
	TRY_LDAP_MODIFY_FIRST
}
