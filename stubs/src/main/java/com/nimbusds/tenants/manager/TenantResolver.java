// Stand-in for the maker's tenant manager class of this name (single-tenant operation; only the members this project calls).
package com.nimbusds.tenants.manager;


import com.nimbusds.oauth2.sdk.id.Issuer;


/**
 * Resolves the tenant of a request or stored object.
 */
public interface TenantResolver {


	/**
	 * Resolves a tenant from the HTTP {@code Issuer} and
	 * {@code Tenant-ID} header values, {@code null} if absent.
	 */
	TenantContext resolveTenantContext(String issuerHeader, String tidHeader)
		throws TenantUnavailableException;


	/**
	 * Resolves a tenant from an issuer and / or tenant ID, either may be
	 * {@code null}.
	 */
	TenantContext resolveTenantContext(Issuer issuer, TID tenantID)
		throws TenantUnavailableException;


	/**
	 * Resolves a tenant from its ID, {@code null} in single-tenant mode.
	 */
	TenantContext resolveTenantContext(TID tenantID)
		throws TenantUnavailableException;
}
