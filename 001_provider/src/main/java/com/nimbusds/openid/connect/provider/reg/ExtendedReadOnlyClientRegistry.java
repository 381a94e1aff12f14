package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaimsCache;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * Extended client registry read functions.
 */
public interface ExtendedReadOnlyClientRegistry extends ReadOnlyClientRegistry {
	
	
	/**
	 * Gets information for all clients registered by the specified OpenID
	 * Provider.
	 *
	 * @param tenantCtx    The tenant context. Must be set to the OpenID
	 *                     Provider's Issuer. Must not be {@code null}.
	 * @param appender     The matching OpenID Connect client information
	 *                     records to append to, one by one, as they are
	 *                     retrieved from the registry. Must not be
	 *                     {@code null}.
	 */
	void getClients(final TenantContext tenantCtx, final ClientInformationAppender appender);


	/**
	 * Returns the remote client JWK set source, may be {@code null} if none
	 * is used.
	 *
	 * @return The remote client JWK set source, {@code null} if none.
	 */
	RemoteClientJWKSetSource getRemoteClientJWKSetSource();


	/**
	 * Returns the request JWT claims cache (reuse detection), may be
	 * {@code null} if a centralised cache is not specified.
	 *
	 * @return The request JWT claims cache, {@code null} if not specified.
	 */
	RequestJWTClaimsCache getRequestJWTClaimsCache();
}
