package com.nimbusds.openid.connect.provider.reg.store.persistence.ldap;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategy;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategyResolver;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.time.Instant;

/**
 * Infinispan to LDAP write strategy resolver.
 */
public class WriteStrategyResolver implements LDAPWriteStrategyResolver<ClientIDWithTID, OIDCClientInformation> {
	
	
	/**
	 * The maximum age in milliseconds of an object (as derived from the
	 * OpenID Connect client information ID issue time) below which a
	 * write to the LDAP directory will be attempted with add operation
	 * first, before falling back to a modify.
	 */
	public static final long RECENT_AGE_MS = 50L;
	
	
	@Override
	public LDAPWriteStrategy resolveLDAPWriteStrategy(final InfinispanEntry<ClientIDWithTID, OIDCClientInformation> infinispanEntry) {
		
		// The current time is read once, so the age test compares against a single instant.
		Instant now = Instant.now();
		
		OIDCClientInformation clientInfo = infinispanEntry.getValue();
		
		// With no issue date there is no age to check, so an add is tried first.
		if (clientInfo.getIDIssueDate() == null) {
			// There's no object creation date so we assume the object hasn't previously existed in the LDAP directory
			return LDAPWriteStrategy.TRY_LDAP_ADD_FIRST;
			
		} else if (clientInfo.getIDIssueDate().getTime() + RECENT_AGE_MS > now.toEpochMilli()) {
			// The object was created quite recently, so an add is most likely to succeed
			return LDAPWriteStrategy.TRY_LDAP_ADD_FIRST;

		} else {
			// In all other cases
			return LDAPWriteStrategy.TRY_LDAP_MODIFY_FIRST;
		}
	}
}
