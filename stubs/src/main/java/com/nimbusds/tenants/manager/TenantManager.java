// Stand-in for the maker's tenant manager class of this name (single-tenant operation; only the members this project calls).
package com.nimbusds.tenants.manager;


/**
 * Static information about the loaded tenant manager.
 */
public final class TenantManager {


	private static volatile boolean loadedMultiTenant = false;


	/**
	 * Returns {@code true} if a multi-tenant manager is loaded.
	 */
	public static boolean isLoadedMultiTenant() {
		return loadedMultiTenant;
	}


	/**
	 * Records the mode of the loaded tenant manager.
	 */
	public static void setLoadedMultiTenant(final boolean multiTenant) {
		loadedMultiTenant = multiTenant;
	}


	private TenantManager() {}
}
