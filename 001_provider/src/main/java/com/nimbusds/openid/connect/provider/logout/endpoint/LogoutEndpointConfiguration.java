package com.nimbusds.openid.connect.provider.logout.endpoint;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Logout endpoint configuration.
 */
@Immutable
public final class LogoutEndpointConfiguration implements LoggableConfiguration {
	
	
	/**
	 * The logout (end-session) endpoint URI. May be {@code null} if the
	 * endpoint is disabled.
	 */
	public final @Nullable URI endpoint;
	
	
	/**
	 * The logout session lifetime, in minutes.
	 */
	public final long sessionLifetime;
	
	
	/**
	 * The default session lifetime, in minutes.
	 */
	public static final long DEFAULT_SESSION_LIFETIME = 10;
	
	
	/**
	 * The API access token validator by SHA-256 hash.
	 */
	public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;
	
	
	/**
	 * Creates a new logout endpoint configuration.
	 *
	 * @param props The configuration properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a configuration error.
	 */
	public LogoutEndpointConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			String endpointURIString = pr.getOptString("op.logout.endpoint", null);
			
			// With no endpoint URI the endpoint is disabled: lifetime becomes 0 and the validator
			// null, and later readers must check endpoint first.
			if (endpointURIString == null) {
				endpoint = null;
				sessionLifetime = 0;
				apiAccessTokenSHA256 = null;
				return;
			}
			
			try {
				endpoint = new URI(endpointURIString);
			} catch (URISyntaxException e) {
				// Rethrown as a property parse error so the outer handler names the offending
				// property key.
				throw new PropertyParseException("Invalid logout endpoint URI: " + e.getMessage(), "op.logout.endpoint");
			}
			
			// Read only when the endpoint is enabled; defaults to 10 minutes.
			sessionLifetime = pr.getOptLong("op.logout.sessionLifetime", DEFAULT_SESSION_LIFETIME);
			
			apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(pr, "op.logout.apiAccessTokenSHA256", true, "op.logout.apiAccessTokenSHA256.");
			
		} catch (PropertyParseException e) {
			// All property errors surface as a configuration error whose message ends with the
			// property key, e.g. "...: Property: op.logout.endpoint".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		
		// Checked first because the validator is null when the endpoint is disabled and would fail
		// below.
		if (endpoint == null) {
			ProviderLoggers.MAIN.info("[OP2700] Logout (end-session) endpoint disabled");
			return;
		}
		
		// The count minus one is logged as the number of additional tokens, e.g. 3 configured
		// tokens log as 2.
		ProviderLoggers.MAIN.info("[OP2704] Additional logout (end-session) API access tokens: {}", apiAccessTokenSHA256.getNumberConfiguredTokens() - 1);
		
		// A warning is logged only for an absolute URI with plain http; relative URIs and other
		// schemes log at info.
		if (endpoint.isAbsolute() && "http".equalsIgnoreCase(endpoint.getScheme())) {
			ProviderLoggers.MAIN.warn("[OP2700] Logout (end-session) endpoint (consider using HTTPS): {}", endpoint);
		} else {
			ProviderLoggers.MAIN.info("[OP2700] Logout (end-session) endpoint: {}", endpoint);
		}
		
		ProviderLoggers.MAIN.info("[OP2701] Logout session lifetime: {} minutes", sessionLifetime);
	}
	
	
	/**
	 * Caches this configuration in the specified tenant context.
	 *
	 * @param tenantCtx The tenant context.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		// Keyed by the class name, so a later cache call for the same tenant replaces the earlier
		// instance.
		tenantCtx.setAttribute(LogoutEndpointConfiguration.class.getName(), this);
	}
	
	
	/**
	 * Returns the configuration cached in the specified tenant context.
	 *
	 * @param tenantCtx The tenant context.
	 *
	 * @return The cached configuration, {@code null} if none.
	 */
	public static @Nullable LogoutEndpointConfiguration getCachedFrom(final TenantContext tenantCtx) {
		return tenantCtx.getAttribute(LogoutEndpointConfiguration.class.getName(), LogoutEndpointConfiguration.class);
	}
	
	
	/**
	 * Returns the cached configuration for the specified tenant context,
	 * creating and caching it from the tenant properties if missing.
	 *
	 * @param tenantCtx The tenant context.
	 *
	 * @return The configuration.
	 */
	public static LogoutEndpointConfiguration from(final TenantContext tenantCtx) {
		// Reuses the cached instance so tenant properties are parsed once per tenant context.
		LogoutEndpointConfiguration config = getCachedFrom(tenantCtx);
		if (config != null) {
			return config;
		}
		// Not synchronized: concurrent first calls may each parse and cache, with the last one
		// stored.
		config = new LogoutEndpointConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
