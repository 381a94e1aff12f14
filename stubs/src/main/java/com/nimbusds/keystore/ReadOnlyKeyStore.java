// Stand-in for the maker's key store class of this name (file-based, single tenant; only the members this project calls).
package com.nimbusds.keystore;


import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Read-only key store.
 */
public interface ReadOnlyKeyStore {


	/**
	 * Returns the JWK set of a tenant for the given context.
	 *
	 * @throws IllegalStateException If no such set is configured.
	 */
	JWKSet get(Context context, TenantContext tenantCtx);
}
