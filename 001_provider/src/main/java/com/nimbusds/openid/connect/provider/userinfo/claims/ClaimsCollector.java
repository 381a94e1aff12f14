/*
 * Gathers a user's claims from several claims source plug-ins and presents them as one advanced
 * claims source. The public init loads the sources, then the protected init records them, builds
 * the union of claims offered by the enabled ones and a resolver that maps claim names to sources.
 * getClaims asks the resolver which sources cover the request, calls each with the matching
 * signature, checks the subject and merges the results while a shared timer measures retrieval.
 * shutdown is passed on to the loaded sources. init must run first, as every other method reads
 * fields that only init sets.
 */
package com.nimbusds.openid.connect.provider.userinfo.claims;

import com.codahale.metrics.Timer;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Claims collector. Loads and aggregates claims from claims source
 * plug-ins.
 */
@ThreadSafe
public class ClaimsCollector implements AdvancedClaimsSource {


	/**
	 * The claims sources.
	 */
	private Set<CommonClaimsSource> sources;


	/**
	 * The supported claims.
	 */
	private Set<String> supportedClaims;


	/**
	 * The claims source resolver.
	 */
	private ClaimsSourceResolver sourceResolver;


	/**
	 * The monitoring timer.
	 */
	private final Timer retrievalTimer = new Timer();


	@Override
	public void init(final InitContext initContext)
		throws Exception {

		ClaimsSourceLoader claimsSourceLoader = new ClaimsSourceLoader();

		init(claimsSourceLoader.load(initContext));
	}


	/**
	 * Initialises the collector.
	 *
	 * @param sources The underlying claims sources.
	 */
	protected void init(final Set<CommonClaimsSource> sources) {

		// All sources are kept here, disabled ones included, so shutdown reaches each of them.
		this.sources = sources;
		
		Set<String> supportedClaims = new HashSet<>();

		for (CommonClaimsSource source: sources) {

			// A disabled source adds nothing to the advertised claims, and the resolver skips it
			// too.
			if (! source.isEnabled())
				continue;

			supportedClaims.addAll(source.supportedClaims());
		}

		// The set is wrapped as unmodifiable so callers of supportedClaims cannot change it.
		this.supportedClaims = Collections.unmodifiableSet(supportedClaims);

		sourceResolver = new ClaimsSourceResolver(sources);

		// Register the retrieval timer
		MonitorRegistries.register("claimsSource.retrievalTimer", retrievalTimer);
		
		ProviderLoggers.MAIN_LOG.info("[OP7003] Initialized the claims collector");
	}
	
	
	@Override
	public boolean isEnabled() {
		return true;
	}


	@Override
	public Set<String> supportedClaims() {
		
		return supportedClaims;
	}


	@Override
	public UserInfo getClaims(final Subject subject,
				  final Set<String> requestedClaims,
				  final List<LangTag> claimsLocales,
				  final ClaimsSourceRequestContext ctx)
		throws Exception {

		// The resolver gives an empty set when no requested claim maps to an enabled source.
		Set<CommonClaimsSource> resolvedSources = sourceResolver.lookUp(requestedClaims);

		if (resolvedSources.isEmpty()) {
			ProviderLoggers.USERINFO_LOG.warn("[OP7000] Couldn't find a source for the requested claims: " + requestedClaims);
			// A null result means no claims, with only a warning logged.
			return null;
		}

		ProviderLoggers.USERINFO_LOG.debug("[OP7001] Requested claims: {}", requestedClaims);

		// Only the source calls are timed, not the lookup above.
		Timer.Context timerCtx = retrievalTimer.time();
		
		UserInfo aggregatedClaims = null;

		try {
			for (CommonClaimsSource source: resolvedSources) {

				UserInfo userInfo;

				try {
					// The advanced type is checked first, so a source implementing both interfaces
					// receives the request context.
					if (source instanceof AdvancedClaimsSource) {
						AdvancedClaimsSource advancedSource = (AdvancedClaimsSource) source;
						userInfo = advancedSource.getClaims(subject, requestedClaims, claimsLocales, ctx);

					} else if (source instanceof ClaimsSource) {
						ClaimsSource basicSource = (ClaimsSource) source;
						userInfo = basicSource.getClaims(subject, requestedClaims, claimsLocales);

					} else {
						throw new ProviderException("Unsupported claims source: " + source.getClass());
					}
				} catch (Exception e) {
					// Every failure is wrapped, the unsupported-source exception included, and it
					// ends the loop, so no partial result is returned.
					throw new ProviderException("Couldn't get claims for subject \"" + subject + "\": " + e.getMessage(), e);
				}

				if (userInfo != null) {

					// A result for a different subject aborts the request instead of mixing
					// another user's claims into the aggregate.
					if (! subject.equals(userInfo.getSubject())) {
						throw new ProviderException("Claims source returned unexpected subject: " + userInfo.getSubject());
					}

					// The first non-null result becomes the aggregate and is changed in place. If
					// two sources both return "email", the value from the source visited later
					// wins, and the visiting order comes from a hash set.
					if (aggregatedClaims == null) {
						aggregatedClaims = userInfo;
					} else {
						aggregatedClaims.putAll(userInfo);
					}
				}
			}

		} finally {
			// The timer is stopped in a finally block, so failed requests are still timed.
			timerCtx.stop();
		}

		
		// The result is null if every resolved source returned null.
		return aggregatedClaims;
	}


	@Override
	public void shutdown()
		throws Exception {

		// If one source throws, the sources after it are not shut down.
		for (CommonClaimsSource source: sources) {
			source.shutdown();
		}
	}
}
