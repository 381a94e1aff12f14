/*
 * Supplies a client's JWK set, taken from a per-tenant cache when possible and otherwise fetched
 * from the client's JWK set URI. A fetched set is stored in the cache before it is returned. The
 * tenant context picks both the cache scope and the retriever timeouts.
 */
package com.nimbusds.openid.connect.provider.reg.resources.jwks;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.reg.ClientRegistryConfiguration;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.RemoteClientResourceRetriever;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.ResourceRetrieverConfiguration;
import com.nimbusds.openid.connect.provider.reg.store.JWKSetCache;
import com.nimbusds.tenants.manager.TenantContext;

import java.io.IOException;
import java.net.URI;

/**
 * Default implementation of the remote client JWK set source with support
 * for caching retrieved resources.
 */
public class DefaultRemoteClientJWKSetSource implements RemoteClientJWKSetSource {
	
	
	/**
	 * The client resource cache.
	 */
	private final JWKSetCache clientResourceCache;
	
	
	/**
	 * Creates a new default remote JWK set source.
	 *
	 * @param clientResourceCache The JWK set cache. Must not be
	 *                            {@code null}.
	 */
	public DefaultRemoteClientJWKSetSource(final JWKSetCache clientResourceCache) {
		
		assert clientResourceCache != null;
		this.clientResourceCache = clientResourceCache;
	}
	
	
	private JWKSet retrieveAndCache(final ClientID clientID, final URI jwksURI, final TenantContext tenantCtx)
		throws IOException {
		
		// The configuration is looked up on each fetch, so each tenant's own HTTP timeouts apply.
		ResourceRetrieverConfiguration config = ClientRegistryConfiguration.from(tenantCtx).resourceRetriever;
		JWKSet jwkSet = new RemoteClientResourceRetriever(config).retrieveJWKSet(jwksURI);
		// The cache is written only after retrieval succeeds; an IOException skips this and keeps
		// the old entry.
		clientResourceCache.cacheJWKSet(clientID, jwkSet, tenantCtx);
		return jwkSet;
	}
	
	
	@Override
	public JWKSet getRemoteJWKSet(final ClientID clientID,
				      final URI jwksURI,
				      final boolean forceRefresh,
				      final TenantContext tenantCtx)
		throws IOException {

		// A forced refresh skips the cache read but still replaces the cached entry.
		if (forceRefresh) {
			return retrieveAndCache(clientID, jwksURI, tenantCtx);
		}

		JWKSet jwkSet = clientResourceCache.getCachedJWKSet(clientID, tenantCtx);
		// Null means a cache miss, for example a client seen for the first time, so the set is
		// fetched once and then cached.
		if (jwkSet == null) {
			return retrieveAndCache(clientID, jwksURI, tenantCtx);
		}
		
		return jwkSet;
	}
}
