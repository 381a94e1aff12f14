/*
 * Finds claims source plug-ins through the Java ServiceLoader, initialises each one with the given
 * context and gathers them into one set for the collector. Basic sources are loaded first, then
 * advanced ones. Any initialisation failure ends the whole load.
 */
package com.nimbusds.openid.connect.provider.userinfo.claims;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSupport;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;

import java.util.HashSet;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Loads all claims source plug-ins.
 */
public class ClaimsSourceLoader {


	/**
	 * Loads all {@link ClaimsSource claims source} and
	 * {@link AdvancedClaimsSource advanced claims source} plug-ins
	 * service implementations.
	 *
	 * @param initContext The SSO provider initialisation context.
	 *                    Must not be {@code null}.
	 *
	 * @return All loaded claims sources, as a typed set.
	 */
	public Set<CommonClaimsSource> load(final InitContext initContext) {

		Set<CommonClaimsSource> sources = new HashSet<>();
		// One counter numbers both groups in the log. With two basic sources logged as [1] and
		// [2], the first advanced source is [3].
		int counter = 1;

		for (ClaimsSource source : ServiceLoader.load(ClaimsSource.class)) {
			// The source is initialised before it is added, so a source that fails never enters
			// the set.
			init(source, initContext);
			sources.add(source);
			ProviderLoggers.MAIN_LOG.info("[OP7101] Loaded claims source [{}]: {}", counter, source.getClass());
			logSupportedClaims(source, counter);
			counter++;
		}

		for (AdvancedClaimsSource source : ServiceLoader.load(AdvancedClaimsSource.class)) {
			init(source, initContext);
			sources.add(source);
			ProviderLoggers.MAIN_LOG.info("[OP7104] Loaded advanced claims source [{}]: {}", counter, source.getClass());
			logSupportedClaims(source, counter);
			counter++;
		}

		return sources;
	}


	private static void init(final Lifecycle claimsSource, final InitContext initContext) {

		try {
			claimsSource.init(initContext);
		} catch (Exception e) {
			String msg = "Couldn't initialize claims source " + claimsSource.getClass() + ": " + e.getMessage();
			ProviderLoggers.MAIN_LOG.error("[OP7100] {}", msg, e);
			// The error is logged, then rethrown as a StoreException out of load. Sources that
			// were already initialised stay initialised and are not shut down here.
			throw new StoreException(msg, e);
		}
	}


	private static void logSupportedClaims(final ClaimsSupport claimsSource, final int id) {

		StringBuilder sb = new StringBuilder();
		// Each claim is followed by a space, so the logged list has a trailing space.
		claimsSource.supportedClaims().forEach(claim -> sb.append(claim + " "));
		ProviderLoggers.MAIN_LOG.info("[OP7102] Claims supported by source [{}]: {}", id, sb);
	}
}
