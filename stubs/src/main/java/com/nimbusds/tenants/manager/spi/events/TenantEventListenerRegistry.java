// Stand-in for the maker's tenant manager class of this name (single-tenant operation; only the members this project calls).
package com.nimbusds.tenants.manager.spi.events;


/**
 * Registry of tenant event listeners.
 */
public interface TenantEventListenerRegistry {


	void register(TenantDeletedEventListener listener);
}
