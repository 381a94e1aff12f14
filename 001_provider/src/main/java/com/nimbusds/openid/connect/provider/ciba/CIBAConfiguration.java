package com.nimbusds.openid.connect.provider.ciba;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client Initiated Backchannel Authentication (CIBA) configuration.
 */
@Immutable
public class CIBAConfiguration implements LoggableConfiguration {
	
	
	/**
	 * Prefix for configuration properties.
	 */
	public static final String PREFIX = "op.ciba.";
	
	
	/**
	 * The supported CIBA token delivery modes: poll only, the OP sends no
	 * ping or push notifications.
	 */
	public enum TokenDeliveryMode {
		
		/** The client polls the token endpoint. */
		POLL;
		
		
		/**
		 * Returns the mode value, as in {@code
		 * backchannel_token_delivery_mode}.
		 *
		 * @return The value.
		 */
		public String getValue() {
			return name().toLowerCase();
		}
		
		
		@Override
		public String toString() {
			return getValue();
		}
		
		
		/**
		 * Parses a token delivery mode.
		 *
		 * @param value The value to parse, {@code null} if not
		 *              specified.
		 *
		 * @return The token delivery mode, {@code null} if the value
		 *         is {@code null} or unknown.
		 */
		public static @Nullable TokenDeliveryMode parse(final @Nullable String value) {
			for (TokenDeliveryMode mode: values()) {
				if (mode.getValue().equals(value)) {
					return mode;
				}
			}
			return null;
		}
	}
	
	
	/**
	 * Enables / disables CIBA.
	 */
	public final boolean enable;
	
	
	/**
	 * The supported token delivery modes.
	 */
	public final Collection<TokenDeliveryMode> tokenDeliveryModes;
	
	
	/**
	 * The accepted JWS algorithms for signed CIBA request objects, empty
	 * if signed requests are not supported.
	 */
	public final Collection<JWSAlgorithm> requestJWSAlgs;
	
	
	/**
	 * Indicates support for the {@code user_code} parameter.
	 */
	public final boolean supportUserCode;
	
	
	/**
	 * The default lifetime of a CIBA request, in seconds, when the
	 * client doesn't specify {@code requested_expiry}.
	 */
	public final int defaultExpiresIn;
	
	
	/**
	 * The maximum lifetime of a CIBA request, in seconds.
	 */
	public final int maxExpiresIn;
	
	
	/**
	 * The minimum interval between token endpoint polls, in seconds.
	 */
	public final int pollInterval;
	
	
	/**
	 * Creates a new CIBA configuration from the specified properties.
	 *
	 * @param props The properties to parse. Must not be {@code null}.
	 *
	 * @throws ConfigurationException If a property is invalid.
	 */
	public CIBAConfiguration(final Properties props)
		throws ConfigurationException {
		
		final PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			enable = pr.getOptBoolean(PREFIX + "enable", false);
			
			List<TokenDeliveryMode> modes = new ArrayList<>();
			for (String v: pr.getOptStringList(PREFIX + "tokenDeliveryModes", List.of("poll"))) {
				TokenDeliveryMode mode = TokenDeliveryMode.parse(v);
				if (mode == null) {
					throw new PropertyParseException("Invalid token delivery mode, only poll is supported", PREFIX + "tokenDeliveryModes", v);
				}
				modes.add(mode);
			}
			if (enable && modes.isEmpty()) {
				throw new PropertyParseException("At least one token delivery mode must be specified", PREFIX + "tokenDeliveryModes");
			}
			tokenDeliveryModes = Collections.unmodifiableList(modes);
			
			List<JWSAlgorithm> algs = new ArrayList<>();
			for (String v: pr.getOptStringList(PREFIX + "requestJWSAlgs", List.of())) {
				algs.add(JWSAlgorithm.parse(v));
			}
			requestJWSAlgs = Collections.unmodifiableList(algs);
			
			supportUserCode = pr.getOptBoolean(PREFIX + "supportUserCode", false);
			
			defaultExpiresIn = pr.getOptInt(PREFIX + "defaultExpiresIn", 600);
			maxExpiresIn = pr.getOptInt(PREFIX + "maxExpiresIn", 1800);
			if (defaultExpiresIn < 1 || defaultExpiresIn > maxExpiresIn) {
				throw new PropertyParseException("The default expiration must be positive and not exceed the maximum", PREFIX + "defaultExpiresIn", Integer.toString(defaultExpiresIn));
			}
			
			pollInterval = pr.getOptInt(PREFIX + "pollInterval", 5);
			if (pollInterval < 1) {
				throw new PropertyParseException("The poll interval must be positive", PREFIX + "pollInterval", Integer.toString(pollInterval));
			}
			
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		
		ProviderLoggers.MAIN.info("[OP0280] CIBA enabled: {}", enable);
		
		if (! enable) {
			return;
		}
		
		ProviderLoggers.MAIN.info("[OP0281] CIBA token delivery modes: {}", tokenDeliveryModes);
		ProviderLoggers.MAIN.info("[OP0282] CIBA request JWS algorithms: {}", requestJWSAlgs);
		ProviderLoggers.MAIN.info("[OP0283] CIBA user code supported: {}", supportUserCode);
		ProviderLoggers.MAIN.info("[OP0284] CIBA default / max request expiration: {} / {} seconds", defaultExpiresIn, maxExpiresIn);
		ProviderLoggers.MAIN.info("[OP0285] CIBA poll interval: {} seconds", pollInterval);
	}
	
	
	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The target tenant context. Must not be
	 *                  {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		
		tenantCtx.setAttribute(CIBAConfiguration.class.getName(), this);
	}
	
	
	/**
	 * Obtains the cached CIBA configuration from the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached CIBA configuration, {@code null} if not
	 *         available.
	 */
	public static @Nullable CIBAConfiguration getCachedFrom(final TenantContext tenantCtx) {
		
		return tenantCtx.getAttribute(CIBAConfiguration.class.getName(), CIBAConfiguration.class);
	}
	
	
	/**
	 * Returns the CIBA configuration from the specified tenant context,
	 * parsing it from the tenant properties if not cached.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The CIBA configuration.
	 */
	public static CIBAConfiguration from(final TenantContext tenantCtx) {
		
		CIBAConfiguration config = getCachedFrom(tenantCtx);
		if (config != null) {
			return config;
		}
		
		config = new CIBAConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
