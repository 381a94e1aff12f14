package com.nimbusds.openid.connect.provider.rar;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.oauth2.sdk.rar.AuthorizationType;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Rich authorisation request (RAR, RFC 9396) configuration.
 *
 * <p>Configuration properties are prefixed with 'op.rar.'.
 */
@Immutable
public class RARConfiguration implements LoggableConfiguration {
	
	
	/**
	 * Prefix for configuration properties.
	 */
	public static final String PREFIX = "op.rar.";
	
	
	/**
	 * The supported authorisation details types, empty if RAR is not
	 * supported.
	 */
	public final List<AuthorizationType> supportedTypes;
	
	
	/**
	 * Creates a new RAR configuration from the specified properties.
	 *
	 * @param props The properties to parse. Must not be {@code null}.
	 *
	 * @throws ConfigurationException If a parsing error occurred.
	 */
	public RARConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			List<AuthorizationType> types = new LinkedList<>();
			for (String value: pr.getOptStringList(PREFIX + "supportedTypes", Collections.emptyList())) {
				if (value.isBlank()) {
					throw new PropertyParseException("Blank authorization details type", PREFIX + "supportedTypes", value);
				}
				types.add(new AuthorizationType(value.trim()));
			}
			supportedTypes = Collections.unmodifiableList(types);
			
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		
		ProviderLoggers.MAIN.info("[OP0032] RAR supported authorization details types: {}", supportedTypes.isEmpty() ? "none" : supportedTypes);
	}
	
	
	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		
		tenantCtx.setAttribute(RARConfiguration.class.getName(), this);
	}
	
	
	/**
	 * Obtains the cached RAR configuration from the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached RAR configuration, {@code null} if none.
	 */
	public static @Nullable RARConfiguration getCachedFrom(final TenantContext tenantCtx) {
		
		return tenantCtx.getAttribute(RARConfiguration.class.getName(), RARConfiguration.class);
	}
	
	
	/**
	 * Returns the RAR configuration from the specified tenant context
	 * (or request context), parsing it from the tenant properties if not
	 * cached.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The RAR configuration.
	 */
	public static RARConfiguration from(final TenantContext tenantCtx) {
		
		RARConfiguration config = getCachedFrom(tenantCtx);
		if (config != null) {
			return config;
		}
		config = new RARConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
