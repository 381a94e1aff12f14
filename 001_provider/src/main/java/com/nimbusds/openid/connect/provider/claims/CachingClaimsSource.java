/*
 * Registers a claims source that, on init, sets up a node-local Infinispan cache named
 * "claims-cache" from the cache manager in the init context. It reports one supported claim and
 * returns null from getClaims for every request.
 */
package com.nimbusds.openid.connect.provider.claims;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.infinispan.Cache;
import org.infinispan.configuration.cache.CacheMode;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.eviction.EvictionStrategy;
import org.infinispan.eviction.EvictionType;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Experimental claims source with Infinispan caching. For dev and test
 * purposes.
 */
public class CachingClaimsSource implements AdvancedClaimsSource {


	/**
	 * The claims cache.
	 */
	Cache<String,String> claimsCache;


	@Override
	public void init(final InitContext initContext) {

		EmbeddedCacheManager cacheManager = initContext.getInfinispanCacheManager();

		ConfigurationBuilder b = new ConfigurationBuilder();
		// LOCAL mode keeps entries on this node only, with no replication to other cluster
		// members.
		b.clustering().cacheMode(CacheMode.LOCAL);
		// Count-based eviction with REMOVE drops entries once more than 100 are stored.
		b.memory().evictionStrategy(EvictionStrategy.REMOVE).size(100L).evictionType(EvictionType.COUNT).create();
		// Each entry expires one hour after it is written, whether or not it is read.
		b.expiration().lifespan(1L, TimeUnit.HOURS);

		// The configuration is defined before getCache so the named cache is built with these
		// settings rather than the manager's defaults.
		cacheManager.defineConfiguration("claims-cache", b.build());
		claimsCache = cacheManager.getCache("claims-cache");
	}


	@Override
	public void shutdown() {

		// Nothing to do
	}


	@Override
	public boolean isEnabled() {

		return true;
	}


	@Override
	public Set<String> supportedClaims() {

		// "cached_name" is the only claim name this source reports.
		return Collections.singleton("cached_name");
	}


	@Override
	public UserInfo getClaims(final Subject subject,
				  final Set<String> requestedClaims,
				  final List<LangTag> preferredLocales,
				  final ClaimsSourceRequestContext requestContext) {

		return null;
	}
}
