package com.nimbusds.openid.connect.provider.sso;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;
import net.thisptr.jackson.jq.exception.JsonQueryException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Single sign-on (SSO) configuration.
 *
 * <p>Configuration properties are prefixed with 'op.sso.'.
 */
@Immutable
public class SSOConfiguration implements LoggableConfiguration {
	
	
	/**
	 * Prefix for configuration properties.
	 */
	public static final String PREFIX = "op.sso.";
	
	
	/**
	 * Native SSO (OpenID Connect Native SSO for Mobile Apps) for a group
	 * of native clients configuration.
	 */
	@Immutable
	public static class NativeClientGroup {
		
		
		/**
		 * Prefix for the native client group properties.
		 */
		public static final String PREFIX = SSOConfiguration.PREFIX + "nativeClientGroup.";
		
		
		/**
		 * Enables native SSO for client groups.
		 */
		public final boolean enable;
		
		
		/**
		 * The maximum lifetime of a native client group session, in
		 * minutes, -1 if not limited.
		 */
		public final long sessionMaxLifetime;
		
		
		/**
		 * The authentication lifetime of a native client group
		 * session, in minutes, -1 if not limited.
		 */
		public final long sessionAuthLifetime;
		
		
		/**
		 * The maximum idle time of a native client group session, in
		 * minutes, -1 if not limited.
		 */
		public final long sessionMaxIdleTime;
		
		
		/**
		 * Creates a new native client group SSO configuration.
		 *
		 * @param pr The property retriever. Must not be {@code null}.
		 *
		 * @throws PropertyParseException On a parse exception.
		 */
		public NativeClientGroup(final PropertyRetriever pr)
			throws PropertyParseException {
			
			enable = pr.getOptBoolean(PREFIX + "enable", false);
			sessionMaxLifetime = parseLifetime(pr, PREFIX + "sessionMaxLifetime", 43200L);
			sessionAuthLifetime = parseLifetime(pr, PREFIX + "sessionAuthLifetime", -1L);
			sessionMaxIdleTime = parseLifetime(pr, PREFIX + "sessionMaxIdleTime", 10080L);
		}
		
		
		private static long parseLifetime(final PropertyRetriever pr, final String key, final long def)
			throws PropertyParseException {
			
			long value = pr.getOptLong(key, def);
			if (value == 0 || value < -1) {
				throw new PropertyParseException("The value must be positive or -1 (unlimited)", key, Long.toString(value));
			}
			return value;
		}
	}
	
	
	/**
	 * Selects the clients (by their registered metadata) that must not
	 * get SSO, the end-user is always asked to log in.
	 */
	public final JSONQuerySelector disableForSelectedClients;
	
	
	/**
	 * The native client group SSO configuration.
	 */
	public final NativeClientGroup nativeClientGroup;
	
	
	/**
	 * Creates a new SSO configuration from the specified properties.
	 *
	 * @param props The properties to parse. Must not be {@code null}.
	 *
	 * @throws ConfigurationException If a parsing error occurred.
	 */
	public SSOConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			String jq = pr.getOptString(PREFIX + "disableForSelectedClients", null);
			try {
				disableForSelectedClients = new JSONQuerySelector(jq);
			} catch (JsonQueryException e) {
				throw new PropertyParseException("Invalid JSON query: " + e.getMessage(), PREFIX + "disableForSelectedClients", jq);
			}
			
			nativeClientGroup = new NativeClientGroup(pr);
			
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		
		ProviderLoggers.MAIN.info("[OP0035] SSO disabled for selected clients: {}", disableForSelectedClients);
		ProviderLoggers.MAIN.info("[OP0036] Native SSO for client groups enabled: {}", nativeClientGroup.enable);
		if (nativeClientGroup.enable) {
			ProviderLoggers.MAIN.info("[OP0037] Native SSO session max lifetime: {} min", nativeClientGroup.sessionMaxLifetime);
			ProviderLoggers.MAIN.info("[OP0038] Native SSO session auth lifetime: {} min", nativeClientGroup.sessionAuthLifetime);
			ProviderLoggers.MAIN.info("[OP0039] Native SSO session max idle time: {} min", nativeClientGroup.sessionMaxIdleTime);
		}
	}
	
	
	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		
		tenantCtx.setAttribute(SSOConfiguration.class.getName(), this);
	}
	
	
	/**
	 * Obtains the cached SSO configuration from the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached SSO configuration, {@code null} if none.
	 */
	public static @Nullable SSOConfiguration getCachedFrom(final TenantContext tenantCtx) {
		
		return tenantCtx.getAttribute(SSOConfiguration.class.getName(), SSOConfiguration.class);
	}
	
	
	/**
	 * Returns the SSO configuration from the specified tenant context,
	 * parsing it from the tenant properties if not cached.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The SSO configuration.
	 */
	public static SSOConfiguration from(final TenantContext tenantCtx) {
		
		SSOConfiguration config = getCachedFrom(tenantCtx);
		if (config != null) {
			return config;
		}
		config = new SSOConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
