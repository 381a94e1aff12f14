package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JWK set cache.
 */
public interface JWKSetCache {


	/**
	 * Caches the remote client JWK set.
	 *
	 * @param clientID  The client identifier. Must not be {@code null}.
	 * @param jwkSet    The remote client JSON Web Key (JWK) set.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void cacheJWKSet(final ClientID clientID, final JWKSet jwkSet, final TenantContext tenantCtx);


	/**
	 * Gets the content of a cached remote client JWK set.
	 *
	 * @param clientID  The client identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The remote client JWK set, {@code null} if not found.
	 */
	@Nullable
	JWKSet getCachedJWKSet(final ClientID clientID, final TenantContext tenantCtx);


	/**
	 * Deletes a cached remote client JWK set.
	 *
	 * @param clientID  The client identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void deleteCachedJWKSet(final ClientID clientID, final TenantContext tenantCtx);
}
