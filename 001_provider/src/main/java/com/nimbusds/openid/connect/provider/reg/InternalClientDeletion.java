package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * Internal OpenID Connect client deletion.
 */
public interface InternalClientDeletion {


	/**
	 * Deletes the specified OpenID Connect client record.
	 *
	 * @param clientID   The client ID. Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must be set to the OpenID
	 *                   Provider's Issuer. Must not be {@code null}.
	 *
	 * @return {@code true} if a client was removed {@code false} if not
	 * found.
	 */
	boolean delete(final ClientID clientID, final TenantContext tenantCtx);
}
