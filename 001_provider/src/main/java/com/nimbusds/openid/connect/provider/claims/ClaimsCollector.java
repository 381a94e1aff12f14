package com.nimbusds.openid.connect.provider.claims;

import com.codahale.metrics.Timer;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Claims collector ({@link AdvancedClaimsSource}). Aggregates all available
 * {@link ClaimsSource external claims sources} and fetches their end-user
 * claims on request.
 */
@ThreadSafe
public class ClaimsCollector implements AdvancedClaimsSource {


	/**
	 * The claims sources.
	 */
	private Set<CommonClaimsSource> sources;


	/**
	 * The resolver for the claims sources.
	 */
	private ClaimsSourceResolver sourceResolver;


	/**
	 * Optional consumer of the claims request context for debug purposes.
	 */
	private @Nullable Consumer<ClaimsSourceRequestContext> debugClaimsRequestCxtConsumer;


	/**
	 * The timer that times EACH retrieval of claims. It's ONE timer
	 * to account for concurrent requests.
	 */
	private final Timer retrievalTimer = new Timer();


	/**
	 * Loads the claims sources through the service loader and hands them to init(Set). A source
	 * that fails its own init aborts the whole call with a StoreException, so no collector state
	 * is set.
	 */
	@Override
	public void init(final InitContext ctx) {

		ClaimsSourceLoader claimsSourceLoader = new ClaimsSourceLoader();
		init(claimsSourceLoader.load(ctx));
	}


	/**
	 * Sets an optional consumer for the claims source request context. This
	 * is only informative and intended for debugging.
	 *
	 * @param consumer The consumer of claims source request context,
	 *                 {@code null} if not set.
	 */
	public void setDebugClaimsRequestContextConsumer(final @Nullable Consumer<ClaimsSourceRequestContext> consumer) {
		this.debugClaimsRequestCxtConsumer = consumer;
	}


	/**
	 * Initialises the claims collector.
	 *
	 * @param sources The claims sources to use. Must not be {@code null}.
	 */
	public void init(final Set<CommonClaimsSource> sources) {

		// Every other method reads these fields, so this overload must run before supportedClaims,
		// getClaims or shutdown is called.
		this.sources = Objects.requireNonNull(sources);

		// The resolver is built once from the sources as they stand now. A source that is disabled
		// here, or two enabled sources claiming the same name, is settled at this point, and the
		// constructor throws on such a duplicate.
		this.sourceResolver = new ClaimsSourceResolver(sources);

		MonitorRegistries.register("claimsSource.retrievalTimer", retrievalTimer);

		ProviderLoggers.MAIN.info("[OP7003] Initialized the claims collector");
	}


	@Override
	public boolean isEnabled() {
		return true;
	}


	@Override
	public Set<String> supportedClaims() {
		return sourceResolver.getClaimNames();
	}


	@Override
	public UserInfo getClaims(final Subject subject,
				  final Set<String> claims,
				  final @Nullable List<LangTag> claimsLocales,
				  final ClaimsSourceRequestContext requestContext)
		throws GeneralException {

		// The consumer gets the context before the claims are resolved, so it sees requests that
		// later return null.
		if (debugClaimsRequestCxtConsumer != null) {
			debugClaimsRequestCxtConsumer.accept(requestContext);
		}

		Map<CommonClaimsSource, Set<String>> resolvedSources =
			sourceResolver.lookUp(claims);

		// Returns null rather than an empty UserInfo when no requested claim has a source, so
		// callers have to handle null.
		if (resolvedSources.isEmpty()) {
			ProviderLoggers.USERINFO.warn("[OP7000] Couldn't find a source for the requested claims: " + claims);
			return null;
		}

		ProviderLoggers.USERINFO.debug("[OP7001] Requested claims: {}", claims);

		UserInfo aggregatedClaims = null;

		// A single shared timer records each call across all resolved sources. It is closed even
		// when a source throws.
		try (Timer.Context timerCtx = retrievalTimer.time()) {

			for (Map.Entry<CommonClaimsSource, Set<String>> en : resolvedSources.entrySet()) {

				UserInfo userInfo;
				try {
					// The advanced check must come first. A class implementing both interfaces
					// would otherwise be called without the request context.
					if (en.getKey() instanceof AdvancedClaimsSource advancedSource) {
						userInfo = advancedSource.getClaims(subject, en.getValue(), claimsLocales, requestContext);
					} else if (en.getKey() instanceof ClaimsSource basicSource) {
						userInfo = basicSource.getClaims(subject, en.getValue(), claimsLocales);
					} else {
						throw new ProviderException("Unsupported claims source: " + en.getKey().getClass());
					}
				} catch (GeneralException e) {
					// Rethrows GeneralException unchanged so its type reaches the caller. Any
					// other exception, runtime ones included, is wrapped in a ProviderException.
					throw e;
				} catch (Exception e) {
					throw new ProviderException("Couldn't get claims for subject \"" + subject + "\": " + e.getMessage(), e);
				}

				// A source returning null is skipped. If every source does so, the method returns
				// null.
				if (userInfo == null) {
					continue;
				}

				// Rejects claims issued for a different subject, so one user's claims can't be
				// merged into another's reply.
				if (! subject.equals(userInfo.getSubject())) {
					throw new ProviderException("Claims source returned unexpected subject: " + userInfo.getSubject());
				}

				// The first non-null result becomes the aggregate itself and later results are put
				// into it. Sources are iterated in HashMap order, so on an overlapping key the
				// last one wins.
				if (aggregatedClaims == null) {
					aggregatedClaims = userInfo;
				} else {
					aggregatedClaims.putAll(userInfo);
				}
			}
		}

		return aggregatedClaims;
	}


	@Override
	public void shutdown()
		throws Exception {

		// Stops at the first source that throws, and later sources are not shut down. Disabled
		// sources are included.
		for (CommonClaimsSource source: sources) {
			source.shutdown();
		}
	}
}
