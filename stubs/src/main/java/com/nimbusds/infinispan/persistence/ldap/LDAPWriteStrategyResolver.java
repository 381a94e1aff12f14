// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.ldap;


import com.nimbusds.infinispan.persistence.common.InfinispanEntry;


/**
 * Chooses the write strategy of an entry.
 */
public interface LDAPWriteStrategyResolver<K,V> {


	LDAPWriteStrategy resolveLDAPWriteStrategy(InfinispanEntry<K,V> infinispanEntry);
}
