package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Minimal interface for a read-only client registry.
 *
 * <p>Part of server client provisioning SPI.
 */
public interface ReadOnlyClientRegistry {
	
	
	/**
	 * Returns the registration information for the specified client.
	 *
	 * @param clientID      The client ID. Not {@code null}.
	 * @param tenantContext The tenant context. Not {@code null}.
	 *
	 * @return The client information, {@code null} if not found or
	 *         inactive.
	 */
	@Nullable
	OIDCClientInformation getClient(final ClientID clientID, final TenantContext tenantContext);
}
