// Stand-in for the maker's tenant manager class of this name (single-tenant operation; only the members this project calls).
package com.nimbusds.tenants.manager.spi.events;


import com.nimbusds.tenants.manager.TID;


/**
 * Listener of tenant deletion, to delete the tenant's data.
 */
@FunctionalInterface
public interface TenantDeletedEventListener {


	void tenantDeleted(TID tenantID);
}
