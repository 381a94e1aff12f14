package com.nimbusds.openid.connect.provider.par;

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
 * Pushed authorisation request (PAR) configuration.
 */
@Immutable
public class PARConfiguration implements LoggableConfiguration {
    
    
    /**
     * Prefix for configuration properties.
     */
    public static final String PREFIX = "op.par.";
    
    
    /**
     * The default PAR lifetime, in seconds.
     */
    public static final int DEFAULT_LIFETIME = 60;
    
    
    /**
     * The minimum PAR lifetime, in seconds.
     */
    public static final int MIN_LIFETIME = 10;
    
    
    /**
     * The PAR lifetime, in seconds.
     */
    public final int lifetime;
    
    
    /**
     * Indicates whether PAR is required for starting an OAuth or OpenID
     * Connect authorisation (flow).
     */
    public final boolean require;
    
    
    /**
     * Creates a new pushed authorisation request (PAR) configuration with
     * the specified parameters.
     *
     * @param props The properties to parse. Must not be {@code null}.
     *
     * @throws ConfigurationException If a required property is missing or
     *                                if a parsing error occurred.
     */
    public PARConfiguration(final Properties props)
            throws ConfigurationException {
        
        final PropertyRetriever pr = new PropertyRetriever(props);
        
        try {
            // The property is optional and defaults to 60 seconds. Values below 10 are rejected,
            // and there is no upper bound.
            lifetime = pr.getOptInt(PREFIX + "lifetime", DEFAULT_LIFETIME);
            if (lifetime < MIN_LIFETIME) {
                // PropertyParseException is thrown here on purpose so that the range error goes
                // through the same ConfigurationException wrapping as a malformed value.
                throw new PropertyParseException("The PAR lifetime must not be shorter than " + MIN_LIFETIME + " seconds", PREFIX + "lifetime", Integer.toString(lifetime));
            }
            
            require = pr.getOptBoolean(PREFIX + "require", false);
            
        } catch (PropertyParseException e) {
            // The property key is appended, for example "...: Property: op.par.lifetime".
            throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
        }
    }
    
    
    @Override
    public void log() {
        
        ProviderLoggers.MAIN.info("[OP0030] PAR lifetime: {} seconds", lifetime);
        ProviderLoggers.MAIN.info("[OP0031] PAR required: {}", require);
    }
    
    
    /**
     * Caches this configuration into the specified tenant context.
     *
     * @param tenantCtx The target tenant context. Must not be
     *                  {@code null}.
     */
    public void cacheInto(final TenantContext tenantCtx) {
        
        // The key is the class name, which matches the lookup in getCachedFrom.
        tenantCtx.setAttribute(PARConfiguration.class.getName(), this);
    }
    
    
    /**
     * Obtains the cached PAR configuration from the specified tenant
     * context.
     *
     * @param tenantCtx The tenant context. Must not be {@code null}.
     *
     * @return The cached PAR configuration, {@code null} if not available.
     */
    public static @Nullable PARConfiguration getCachedFrom(final TenantContext tenantCtx) {
        
        return tenantCtx.getAttribute(PARConfiguration.class.getName(), PARConfiguration.class);
    }
    
    
    /**
     * Returns the PAR configuration from the specified tenant context. If
     * the PAR configuration is not present in the context it will be
     * parsed.
     *
     * @param tenantCtx The tenant context. Must not be {@code null}.
     *
     * @return The PAR configuration.
     */
    public static PARConfiguration from(final TenantContext tenantCtx) {
        
        PARConfiguration config = getCachedFrom(tenantCtx);
        if (config != null) {
            return config;
        }
        
        // Parsing can throw ConfigurationException from this method. Two concurrent callers may
        // each parse the configuration, and the last one to call cacheInto wins.
        config = new PARConfiguration(tenantCtx.getTenantProperties());
        
        config.cacheInto(tenantCtx);
        
        return config;
    }
}
