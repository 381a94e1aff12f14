package com.nimbusds.openid.connect.provider.reg.resources.jwks;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.tenants.manager.TenantContext;

import java.io.IOException;
import java.net.URI;

/**
 * Remote client JWK set source. Optionally caches retrieved resources.
 */
public interface RemoteClientJWKSetSource {
	
	
	/**
	 * Returns the JWK set by the specified URI.
	 *
	 * @param clientID   The client ID. Must not be {@code null}.
	 * @param jwksURI    The JWK set URI. Must not be {@code null}.
	 * @param invalidate If {@code true} the cache must be bypassed and
	 *                   the JWK set resource fetched remotely, then
	 *                   stored in the cache. If {@code false} the cache
	 *                   should be tried first, then the remote resource.
	 * @param tenantCtx  The current tenant context. Must not be
	 *                   {@code null}.
	 *
	 * @return The JWK set.
	 *
	 * @throws IOException If resource retrieval failed.
	 */
	JWKSet getRemoteJWKSet(final ClientID clientID, final URI jwksURI, final boolean invalidate, final TenantContext tenantCtx)
		throws IOException;
}
