/*
 * Finds claims sources with Java's ServiceLoader in two passes, first plain ClaimsSource
 * implementations and then AdvancedClaimsSource ones. Each source is initialised, added to one
 * set, and logged with its enabled status and supported claims. A single counter numbers the
 * sources across both passes, and an init failure stops the whole load.
 */
package com.nimbusds.openid.connect.provider.claims;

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
 * Claims source loader.
 */
public class ClaimsSourceLoader {


    /**
     * Loads and initialises the claims sources.
     *
     * @param ctx The init context. Must not be {@code null}.
     *
     * @return The loaded and initialised claims sources, empty set if none.
     */
    public Set<CommonClaimsSource> load(final InitContext ctx) {

        Set<CommonClaimsSource> sources = new HashSet<>();

        // Not reset between the two loops, so two plain sources and one advanced source are logged
        // as [1], [2] and [3].
        int counter = 1;

        // Initialise plain claims sources, i.e. those that do not need
        // the request context
        for (ClaimsSource source: ServiceLoader.load(ClaimsSource.class)) {

            // Initialised before it is added, so a failing source never enters the set; the
            // exception ends load() and sources already initialised are not returned.
            init(source, ctx);

            sources.add(source);

            ProviderLoggers.MAIN.info("[OP7101] Loaded ClaimsSource [{}]: {}", counter, source.getClass().getCanonicalName());
            logEnabledStatus(source, counter);
            logSupportedClaims(source, counter);

            counter++;
        }


        // Initialise advanced claims sources, i.e. those that use the
        // request context

        for (AdvancedClaimsSource source: ServiceLoader.load(AdvancedClaimsSource.class)) {

            init(source, ctx);

            sources.add(source);

            ProviderLoggers.MAIN.info("[OP7104] Loaded AdvancedClaimsSource [{}]: {}", counter, source.getClass().getCanonicalName());
            logEnabledStatus(source, counter);
            logSupportedClaims(source, counter);

            counter++;
        }

        return sources;
    }


    /**
     * Takes Lifecycle so both source types share it; any exception is logged with its stack trace
     * and rethrown as a StoreException that keeps the cause.
     */
    private static void init(final Lifecycle claimsSource, final InitContext initContext) {

        try {
            claimsSource.init(initContext);

        } catch (Exception e) {

            String msg = "Couldn't initialize claims source " + claimsSource.getClass() + ": " + e.getMessage();

            ProviderLoggers.MAIN.error("[OP7100] {}", msg, e);
            throw new StoreException(msg, e);
        }
    }


    private static void logEnabledStatus(final CommonClaimsSource claimsSource, final int id) {

        // Only logs the flag at init; ClaimsSourceResolver later skips sources that report
        // disabled.
        ProviderLoggers.MAIN.info("[OP7107] Claims source enabled at init [{}]: {}", id, claimsSource.isEnabled());
    }


    private static void logSupportedClaims(final ClaimsSupport claimsSource, final int id) {

        // Each claim name is followed by a space, so the logged list has a trailing space and is
        // empty for no claims.
        StringBuilder sb = new StringBuilder();

        claimsSource.supportedClaims().forEach(claim -> {
            sb.append(claim).append(" ");
        });

        ProviderLoggers.MAIN.info("[OP7102] Claims supported by source [{}]: {}", id, sb);
    }
}
