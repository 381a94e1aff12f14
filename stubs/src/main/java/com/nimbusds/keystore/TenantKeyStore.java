// Stand-in for the maker's key store class of this name (file-based, single tenant; only the members this project calls).
package com.nimbusds.keystore;


import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Key store serving each tenant's JWK sets from its
 * {@link TenantConfiguration}, cached in the tenant context.
 */
public final class TenantKeyStore implements ReadOnlyKeyStore {


	private static final TenantKeyStore INSTANCE = new TenantKeyStore();


	public static TenantKeyStore getInstance() {
		return INSTANCE;
	}


	private TenantKeyStore() {}


	@Override
	public JWKSet get(final Context context, final TenantContext tenantCtx) {
		JWKSet set = TenantConfiguration.from(tenantCtx).getJWKSet(context);
		if (set == null) {
			throw new IllegalStateException("No " + context + " JWK set configured, see " + TenantConfiguration.FEDERATION_JWK_SET_PROPERTY);
		}
		return set;
	}
}
