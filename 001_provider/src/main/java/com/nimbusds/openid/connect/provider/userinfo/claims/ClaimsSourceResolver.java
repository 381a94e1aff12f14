package com.nimbusds.openid.connect.provider.userinfo.claims;

import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Returns the claims source for a specified claim.
 */
@ThreadSafe
class ClaimsSourceResolver {
	
	
	/**
	 * The claims source map.
	 */
	private final Map<String, CommonClaimsSource> sourceMap;
	
	
	/**
	 * Creates a new claims source resolver.
	 *
	 * @param sources All claims sources.
	 */
	public ClaimsSourceResolver(final Set<CommonClaimsSource> sources) {
		
		Map<String,CommonClaimsSource> map = new HashMap<>();
		
		for (CommonClaimsSource source: sources) {
			
			if (! source.isEnabled()) {
				continue;
			}
			
			for (String claim: source.supportedClaims()) {
				// When two enabled sources support the same claim, the one iterated later wins.
				// Iteration order follows the given set.
				map.put(claim, source);
			}
		}

		sourceMap = Collections.unmodifiableMap(map);
	}
	
	
	/**
	 * Looks up the claim source for the specified claims set.
	 *
	 * @param claimNames The claims names to look up. Must not be
	 *                   {@code null}.
	 *
	 * @return The unique claims sources, empty set if none found.
	 */
	public Set<CommonClaimsSource> lookUp(final Set<String> claimNames) {
		
		// With one distinct claim-to-source entry, that single source is returned without checking
		// the requested names. The request may then name claims that source does not support.
		if (sourceMap.size() == 1) {
			return new HashSet<>(sourceMap.values());
		}
		
		Set<CommonClaimsSource> resolvedSources = new HashSet<>();
			
		for (String claim: claimNames) {
			
			// Language tags are removed before the look-up because the map is keyed by base claim
			// names.
			String baseClaim = LangTagUtils.strip(claim);
			
			CommonClaimsSource source = sourceMap.get(baseClaim);
			
			if (source != null) {
				resolvedSources.add(source);
			}
		}

		// Several claims from one source add that source only once, since the result is a set.
		return Collections.unmodifiableSet(resolvedSources);
	}
}
