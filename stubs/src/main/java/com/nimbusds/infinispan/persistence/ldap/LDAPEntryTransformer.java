// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.ldap;


import java.util.Set;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;


/**
 * Transforms Infinispan entries to LDAP entries and back.
 */
public interface LDAPEntryTransformer<K,V> {


	/**
	 * Returns the attributes replaced when an existing entry is modified.
	 */
	Set<String> getModifiableAttributes();


	/**
	 * Returns {@code true} if attributes with options (e.g. language
	 * tags) must be read.
	 */
	boolean includesAttributesWithOptions();


	RDN resolveRDN(K key);


	LDAPEntry toLDAPEntry(DN baseDN, InfinispanEntry<K,V> infinispanEntry);


	InfinispanEntry<K,V> toInfinispanEntry(LDAPEntry ldapEntry);
}
