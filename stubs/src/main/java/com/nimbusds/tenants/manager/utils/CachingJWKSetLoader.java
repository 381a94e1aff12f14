// Stand-in for the maker's tenant manager class of this name (single-tenant operation; only the members this project calls).
package com.nimbusds.tenants.manager.utils;


import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.TenantKeyStore;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Loads a tenant's JWK sets from the key store; the key store keeps them
 * cached in the tenant context.
 */
public final class CachingJWKSetLoader {


	/**
	 * Returns the OP JWK set of the tenant.
	 */
	public static JWKSet loadForOP(final TenantContext tenantCtx) {
		return TenantKeyStore.getInstance().get(Context.OP, tenantCtx);
	}


	/**
	 * Returns the federation entity JWK set of the tenant.
	 */
	public static JWKSet loadForFederation(final TenantContext tenantCtx) {
		return TenantKeyStore.getInstance().get(Context.FEDERATION, tenantCtx);
	}


	private CachingJWKSetLoader() {}
}
