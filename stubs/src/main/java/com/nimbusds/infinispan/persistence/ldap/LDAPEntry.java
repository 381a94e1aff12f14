// Stand-in for the maker's Infinispan cache store plug-in SPI class of this name (only the members this project calls).
package com.nimbusds.infinispan.persistence.ldap;


import java.util.Objects;

import com.unboundid.ldap.sdk.ReadOnlyEntry;


/**
 * An LDAP entry with the strategy to write it.
 */
public final class LDAPEntry {

	private final ReadOnlyEntry entry;

	private final LDAPWriteStrategy writeStrategy;


	public LDAPEntry(final ReadOnlyEntry entry, final LDAPWriteStrategy writeStrategy) {
		this.entry = Objects.requireNonNull(entry);
		this.writeStrategy = writeStrategy != null ? writeStrategy : LDAPWriteStrategy.TRY_LDAP_ADD_FIRST;
	}


	public ReadOnlyEntry getEntry() {
		return entry;
	}
}
