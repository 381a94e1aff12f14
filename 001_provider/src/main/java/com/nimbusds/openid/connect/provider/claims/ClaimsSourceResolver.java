package com.nimbusds.openid.connect.provider.claims;

import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.WildcardMatchUtils;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Resolver for claims sources.
 */
@ThreadSafe
class ClaimsSourceResolver {


	/**
	 * The claim name to claim source map.
	 */
	private final Map<String, CommonClaimsSource> sourceMap;


	/**
	 * Creates a new claims source resolver.
	 *
	 * @param sources The claims sources. Must not be {@code null} or
	 *                contain {@code null} items.
	 */
	public ClaimsSourceResolver(final Set<CommonClaimsSource> sources) {

		Map<String,CommonClaimsSource> map = new HashMap<>();

		for (CommonClaimsSource s : sources) {
			// isEnabled is read once, here. A source enabled later stays unresolvable until the
			// collector is initialised again.
			if (! s.isEnabled()) {
				// Skip disabled claims source
				continue;
			}
			for (String claim : s.supportedClaims()) {
				// A claim name may map to only one enabled source. A duplicate is fatal and stops
				// construction.
				if (map.containsKey(claim)) {
					String msg = "Duplicate claim support: The " + claim + " claim is already supported by the enabled " + map.get(claim).getClass() + " source";
					ProviderLoggers.MAIN.fatal("[OP7004] {}", msg);
					throw new ProviderException(msg);
				}
				map.put(claim, s);
			}
		}

		// The map is wrapped as unmodifiable, so the resolver can be shared across threads without
		// locking.
		sourceMap = Collections.unmodifiableMap(map);
	}


	/**
	 * Returns the unmodifiable set of supported claim names.
	 *
	 * @return The set of supported claim names.
	 */
	public Set<String> getClaimNames() {
		return sourceMap.keySet();
	}


	/**
	 * Looks up the claims sources for the specified claim names.
	 *
	 * @param claimNames The names of the requested claims. Must not be
	 *                   {@code null}.
	 *
	 * @return The claims sources mapped by the corresponding claims
	 *         (language tags and verified prefixes ignored if present). If
	 *         no sources for the requested claims are found the returned
	 *         map will be empty.
	 */
	public Map<CommonClaimsSource, Set<String>> lookUp(final Set<String> claimNames) {

		Map<CommonClaimsSource,Set<String>> resolvedSources = new HashMap<>();

		for (String claim: claimNames) {

			// The language tag and the verified: prefix are removed only for matching. The
			// original name, e.g. name#de, is what gets passed on to the source.
			String baseClaim = LangTagUtils.strip(claim);

			// Strip off the "verified:" prefix if present
			baseClaim = baseClaim.startsWith("verified:") ? baseClaim.substring("verified:".length()) : baseClaim;

			// Does the claim match the supported claim with wildcard? E.g. address.street_address
			for (Map.Entry<String,CommonClaimsSource> en: sourceMap.entrySet()) {
				// Supported names may hold wildcards. The requested claim is matched against each
				// pattern in turn.
				if (WildcardMatchUtils.wildcardMatch(baseClaim, en.getKey())) {
					if (resolvedSources.get(en.getValue()) == null) {
						Set<String> claimsToRetrieve = new HashSet<>();
						claimsToRetrieve.add(claim);
						resolvedSources.put(en.getValue(), claimsToRetrieve);

					} else {
						resolvedSources.get(en.getValue()).add(claim);
					}
					// HashMap order decides which source wins when several wildcard patterns
					// match, so that order is unspecified. Unmatched claims are dropped silently.
					break; // first matching source counts
				}
			}
		}

		return Collections.unmodifiableMap(resolvedSources);
	}
}
