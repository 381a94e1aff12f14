// Stand-in for the maker's tenant manager class of this name (single-tenant operation; only the members this project calls).
package com.nimbusds.tenants.manager.utils;


import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Tenant log prefixes, placed after a log code: {@code " [tid=...]"}, empty
 * in single-tenant mode.
 */
public final class LogUtils {


	public static String log(final TenantContext tenantCtx) {
		return tenantCtx != null ? log(tenantCtx.getTenantID()) : "";
	}


	public static String log(final TID tenantID) {
		return tenantID != null ? " [tid=" + tenantID.getValue() + "]" : "";
	}


	private LogUtils() {}
}
