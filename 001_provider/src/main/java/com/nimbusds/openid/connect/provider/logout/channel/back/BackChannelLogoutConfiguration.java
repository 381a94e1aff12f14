package com.nimbusds.openid.connect.provider.logout.channel.back;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.ResourceRetrieverConfiguration;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect back-channel logout configuration.
 */
@Immutable
public final class BackChannelLogoutConfiguration implements LoggableConfiguration {


	/**
	 * If {@code true} each back-channel logout token must be explicitly
	 * typed with JWT {@code logout+jwt} type header.
	 */
	public final boolean jwtTypeExplicit;


	/**
	 * HTTP connect timeout (milliseconds).
	 */
	public final int httpConnectTimeout;
	
	
	/**
	 * HTTP read timeout (milliseconds).
	 */
	public final int httpReadTimeout;


	/**
	 * Creates a new back-channel logout configuration.
	 *
	 * @param props The configuration properties.
	 */
	public BackChannelLogoutConfiguration(final Properties props)
		throws ConfigurationException {

		try {
			// Properties are parsed in strict mode so that a bad value fails configuration.
			PropertyRetriever pr = new PropertyRetriever(props, true);

			// Explicit logout+jwt typing is on unless it is turned off.
			jwtTypeExplicit = pr.getOptBoolean("op.logout.backChannel.jwtTypeExplicit", true);


			// Connect and read timeouts are read from properties under the op.logout.backChannel.
			// prefix.
			ResourceRetrieverConfiguration httpConfig = new ResourceRetrieverConfiguration("op.logout.backChannel.", props);

			httpConnectTimeout = httpConfig.httpConnectTimeout;
			
			httpReadTimeout = httpConfig.httpReadTimeout;
			
		} catch (PropertyParseException e) {
			// The failing property key is added so that the configuration error names it.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	/**
	 * Creates a new default back-channel logout configuration.
	 */
	public BackChannelLogoutConfiguration() {

		jwtTypeExplicit = true;

		// The defaults are one second for both connect and read.
		httpConnectTimeout = 1000;

		httpReadTimeout = 1000;
	}


	/**
	 * Logs this configuration.
	 */
	@Override
	public void log() {

		ProviderLoggers.MAIN.info("[OP2772] Back-channel logout tokens explicitly typed with JWT logout+jwt type (\"typ\") header: {}", jwtTypeExplicit);

		ProviderLoggers.MAIN.info("[OP2770] Back-channel logout HTTP connect timeout: {}ms", httpConnectTimeout);

		ProviderLoggers.MAIN.info("[OP2771] Back-channel logout HTTP read timeout: {}ms", httpReadTimeout);
	}


	/**
	 * Caches this configuration instance into a tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// The class name is used as the attribute key, so each tenant caches one instance.
		tenantCtx.setAttribute(BackChannelLogoutConfiguration.class.getName(), this);
	}


	/**
	 * Gets the cached configuration instance from a tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached configuration instance, else {@code null} if
	 *         none is found.
	 */
	public static @Nullable BackChannelLogoutConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return (BackChannelLogoutConfiguration) tenantCtx.getAttribute(BackChannelLogoutConfiguration.class.getName(), BackChannelLogoutConfiguration.class);
	}


	/**
	 * Utility method to get the back-channel logout configuration from a
	 * tenant context, either from its cache or from its properties.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The back-channel logout configuration.
	 */
	public static BackChannelLogoutConfiguration from(final TenantContext tenantCtx) {

		// Configuration cached?
		BackChannelLogoutConfiguration config = getCachedFrom(tenantCtx);

		// Two threads that miss the cache at the same time may each parse the properties, and the
		// one that stores last stays cached.
		if (config == null) {
			// Get config from tenant properties and cache in tenant context
			config = new BackChannelLogoutConfiguration(tenantCtx.getTenantProperties());
			config.cacheInto(tenantCtx);
		}

		return config;
	}
}
