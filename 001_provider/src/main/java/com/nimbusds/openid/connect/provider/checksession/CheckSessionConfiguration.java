package com.nimbusds.openid.connect.provider.checksession;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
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
 * OpenID Connect Provider check session configuration.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>OpenID Connect Session Management 1.0.
 * </ul>
 */
@Immutable
public final class CheckSessionConfiguration implements LoggableConfiguration {


	/**
	 * The iframe endpoint URI, {@code null} if not specified.
	 */
	public final @Nullable URI iframe;


	/**
	 * The subject (end-user) session ID cookie name, {@code null} if
	 * not specified.
	 */
	public final @Nullable String cookieName;


	/**
	 * Creates a new OpenID Connect Provider check session configuration
	 * instance.
	 *
	 * @param props The configuration properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException If an invalid or ambiguous
	 *                                configuration property was
	 *                                encountered.
	 */
	public CheckSessionConfiguration(final Properties props)
		throws ConfigurationException {

		//  Use relaxed parsing mode!
		PropertyRetriever pr = new PropertyRetriever(props, true);

		try {
			// With relaxed parsing, an absent iframe property disables the feature, and both
			// fields are left null.
			String str = pr.getOptString("op.checkSession.iframe", null);

			if (str == null) {
				iframe = null;
				cookieName = null;
				// The early return means the cookie name is never read when the iframe is
				// disabled, so it may then be absent or invalid.
				return;
			}

			try {
				iframe = new URI(str);
			} catch (URISyntaxException e) {
				throw new PropertyParseException("Invalid iframe URI: " + e.getMessage(), "op.checkSession.iframe", str);
			}

			// Once the iframe is set, the cookie name is required, and a missing value fails the
			// whole configuration.
			cookieName = pr.getString("op.checkSession.cookieName");

		} catch (PropertyParseException e) {
			// Every property error is rewrapped with the offending key appended, so the message
			// names the bad property.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		ProviderLoggers.MAIN.info("[OP2800] Check session iframe: {}", iframe != null ? iframe : "disabled");

		// The cookie name is only logged when the feature is on; otherwise it is always null.
		if (iframe == null) {
			return;
		}

		ProviderLoggers.MAIN.info("[OP2801] Subject (end-user) session ID cookie name: {}", cookieName);
	}


	/**
	 * Caches this instance into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// The class name is the cache key, so there is at most one cached instance per tenant
		// context.
		tenantCtx.setAttribute(CheckSessionConfiguration.class.getName(), this);
	}


	/**
	 * Retrieves a cached instance of this class from the specified
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached instance, {@code null} if not found.
	 */
	public static @Nullable CheckSessionConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return (CheckSessionConfiguration) tenantCtx.getAttribute(CheckSessionConfiguration.class.getName(), CheckSessionConfiguration.class);
	}


	/**
	 * Gets a cached instance of this class from the specified tenant
	 * context. If no such instance exists creates a new instance and
	 * caches it before returning.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The instance.
	 *
	 * @throws ConfigurationException If an invalid or ambiguous configuration property was encountered.
	 */
	public static CheckSessionConfiguration from(final TenantContext tenantCtx) {

		CheckSessionConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// Two threads may both miss the cache and each build and store an instance; both come from
		// the same tenant properties.
		config = new CheckSessionConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
