package com.nimbusds.openid.connect.provider.spi;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service context backed by the client registry.
 */
@ThreadSafe
public class SPIServiceContext implements ServiceContext {
	
	
	/**
	 * If single tenant mode this field is set.
	 */
	private TenantContext singleTenantCtx;
	
	
	/**
	 * The read-only client registry.
	 */
	private ExtendedReadOnlyClientRegistry clientReg;
	
	
	/**
	 * Initialises the service context with the specified resources.
	 *
	 * @param clientReg The read-only client registry.
	 * @param singleTenantCtx The tenant context in single tenant mode.
	 */
	public void init(final ExtendedReadOnlyClientRegistry clientReg,
			 @Nullable final TenantContext singleTenantCtx) {
		// Both values may be replaced by a later call; until init runs, lookups fail with
		// IllegalStateException.
		this.clientReg = clientReg;
		this.singleTenantCtx = singleTenantCtx;
	}
	

	@Override
	public OIDCClientInformation getOIDCClientInformation(final ClientID clientID) {
		
		if (clientReg == null) {
			throw new IllegalStateException("Client registry not available");
		}
		
		// Lookups are only possible in single tenant mode; with a null tenant context every call
		// throws.
		if (singleTenantCtx == null) {
			throw new IllegalStateException("Single tenant context not available");
		}
		
		// The single tenant context set at init scopes every client lookup.
		return clientReg.getClient(clientID, singleTenantCtx);
	}
}
