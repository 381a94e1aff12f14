package com.nimbusds.openid.connect.provider.dpop;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OAuth 2.0 Demonstrating Proof of Possession (DPoP, RFC 9449)
 * configuration.
 *
 * <p>Configuration properties are prefixed with 'op.dpop.'.
 */
@Immutable
public class DPoPConfiguration implements LoggableConfiguration {
	
	
	/**
	 * Prefix for configuration properties.
	 */
	public static final String PREFIX = "op.dpop.";
	
	
	/**
	 * The default maximum acceptable clock skew for the DPoP proof
	 * {@code iat} check, in seconds.
	 */
	public static final long DEFAULT_PROOF_MAX_CLOCK_SKEW = 30L;
	
	
	/**
	 * The default maximum age of a DPoP proof, in seconds.
	 */
	public static final long DEFAULT_PROOF_MAX_AGE = 60L;
	
	
	/**
	 * The maximum acceptable clock skew for the DPoP proof {@code iat}
	 * check, in seconds.
	 */
	public final long proofMaxClockSkew;
	
	
	/**
	 * The maximum age of a DPoP proof, in seconds.
	 */
	public final long proofMaxAge;
	
	
	/**
	 * Creates a new DPoP configuration from the specified properties.
	 *
	 * @param props The properties to parse. Must not be {@code null}.
	 *
	 * @throws ConfigurationException If a parsing error occurred.
	 */
	public DPoPConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			proofMaxClockSkew = pr.getOptLong(PREFIX + "proofMaxClockSkew", DEFAULT_PROOF_MAX_CLOCK_SKEW);
			if (proofMaxClockSkew < 0) {
				throw new PropertyParseException("The DPoP proof max clock skew must not be negative", PREFIX + "proofMaxClockSkew", Long.toString(proofMaxClockSkew));
			}
			
			proofMaxAge = pr.getOptLong(PREFIX + "proofMaxAge", DEFAULT_PROOF_MAX_AGE);
			if (proofMaxAge < 1) {
				throw new PropertyParseException("The DPoP proof max age must be positive", PREFIX + "proofMaxAge", Long.toString(proofMaxAge));
			}
			
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		
		ProviderLoggers.MAIN.info("[OP0033] DPoP proof max clock skew: {} seconds", proofMaxClockSkew);
		ProviderLoggers.MAIN.info("[OP0034] DPoP proof max age: {} seconds", proofMaxAge);
	}
	
	
	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		
		tenantCtx.setAttribute(DPoPConfiguration.class.getName(), this);
	}
	
	
	/**
	 * Obtains the cached DPoP configuration from the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached DPoP configuration, {@code null} if none.
	 */
	public static @Nullable DPoPConfiguration getCachedFrom(final TenantContext tenantCtx) {
		
		return tenantCtx.getAttribute(DPoPConfiguration.class.getName(), DPoPConfiguration.class);
	}
	
	
	/**
	 * Returns the DPoP configuration from the specified tenant context
	 * (or request context), parsing it from the tenant properties if not
	 * cached.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The DPoP configuration.
	 */
	public static DPoPConfiguration from(final TenantContext tenantCtx) {
		
		DPoPConfiguration config = getCachedFrom(tenantCtx);
		if (config != null) {
			return config;
		}
		config = new DPoPConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
