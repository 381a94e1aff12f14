package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.tenants.manager.TenantContext;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JAR request object cache.
 */
public interface RequestJWTClaimsCache {


	/**
	 * Caches the remote request object claims.
	 *
	 * @param clientID        The client identifier. Must not be
	 *                        {@code null}.
	 * @param requestURI      The request object URI. Must not be
	 *                        {@code null}.
	 * @param claims          The remote request object claims.
	 * @param lifetimeSeconds The cached claims lifetime, in seconds.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void cacheRequestJWTClaims(final ClientID clientID,
				   final URI requestURI,
				   final JWTClaimsSet claims,
				   final long lifetimeSeconds,
				   final TenantContext tenantCtx);


	/**
	 * Gets the content of a cached remote request object.
	 *
	 * @param requestURI The request object URI. Must not be
	 *                   {@code null}.
	 *
	 * @return The remote request object claims, {@code null} if not
	 *         found.
	 */
	@Nullable
	JWTClaimsSet getCachedRequestJWTClaims(final URI requestURI);


	/**
	 * Deletes cached remote request objects for the specified client.
	 *
	 * @param clientID  The client identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void deleteCachedRequestJWTClaims(final ClientID clientID, final TenantContext tenantCtx);
}
