// Stand-in for the maker's tenant manager class of this name (single-tenant operation; only the members this project calls).
package com.nimbusds.tenants.manager;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.spi.events.TenantDeletedEventListener;
import com.nimbusds.tenants.manager.spi.events.TenantEventListenerRegistry;


/**
 * Resolves every request to the one tenant of a single-tenant deployment.
 * An {@code Issuer} header must name the tenant issuer or one of its
 * aliases; any tenant ID is unknown.
 */
public class SingleTenantResolver implements TenantResolver, TenantEventListenerRegistry {


	private final Tenant tenant;

	private final List<TenantDeletedEventListener> listeners = new CopyOnWriteArrayList<>();


	public SingleTenantResolver(final Tenant tenant) {
		this.tenant = tenant;
	}


	@Override
	public TenantContext resolveTenantContext(final String issuerHeader, final String tidHeader)
		throws TenantUnavailableException {

		Issuer issuer = issuerHeader != null && !issuerHeader.trim().isEmpty() ? new Issuer(issuerHeader.trim()) : null;
		TID tid = tidHeader != null && !tidHeader.trim().isEmpty() ? new TID(tidHeader.trim()) : null;
		return resolveTenantContext(issuer, tid);
	}


	@Override
	public TenantContext resolveTenantContext(final Issuer issuer, final TID tenantID)
		throws TenantUnavailableException {

		if (tenantID != null) {
			throw new TenantUnavailableException("Unknown tenant ID: " + tenantID);
		}
		if (!tenant.isEnabled()) {
			throw new TenantUnavailableException("Tenant disabled");
		}
		if (issuer == null || issuer.equals(tenant.getIssuer())) {
			return tenant;
		}
		if (tenant.getIssuerAliases().contains(issuer)) {
			return tenant.withIssuer(issuer);
		}
		throw new TenantUnavailableException("Unknown issuer: " + issuer);
	}


	@Override
	public TenantContext resolveTenantContext(final TID tenantID)
		throws TenantUnavailableException {
		return resolveTenantContext((Issuer)null, tenantID);
	}


	@Override
	public void register(final TenantDeletedEventListener listener) {
		listeners.add(listener);
	}
}
