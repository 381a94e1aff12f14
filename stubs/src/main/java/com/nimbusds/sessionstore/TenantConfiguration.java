// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;


/**
 * Per-tenant subject session settings, prefix {@code sessionStore.}:
 *
 * <ul>
 *     <li>{@code sessionStore.maxLifetime} Default maximum session
 *         lifetime, in minutes, zero for none. Default 1440.
 *     <li>{@code sessionStore.authLifetime} Default authentication
 *         lifetime, in minutes, zero for none. Default 0.
 *     <li>{@code sessionStore.maxIdleTime} Default maximum idle time,
 *         in minutes, zero for none. Default 60.
 *     <li>{@code sessionStore.quotaPerSubject} Maximum number of
 *         sessions per subject, zero for no limit. Default 100.
 * </ul>
 */
public final class TenantConfiguration implements LoggableConfiguration {

	public final long maxLifetime;
	public final long authLifetime;
	public final long maxIdleTime;
	public final int quotaPerSubject;


	public TenantConfiguration(final Properties props) {
		PropertyRetriever pr = new PropertyRetriever(props);
		try {
			maxLifetime = nonNegative(pr.getOptLong("sessionStore.maxLifetime", 1440), "sessionStore.maxLifetime");
			authLifetime = nonNegative(pr.getOptLong("sessionStore.authLifetime", 0), "sessionStore.authLifetime");
			maxIdleTime = nonNegative(pr.getOptLong("sessionStore.maxIdleTime", 60), "sessionStore.maxIdleTime");
			quotaPerSubject = (int) nonNegative(pr.getOptInt("sessionStore.quotaPerSubject", 100), "sessionStore.quotaPerSubject");
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": " + e.getPropertyKey(), e);
		}
	}


	static long nonNegative(final long value, final String key)
		throws PropertyParseException {
		if (value < 0) {
			throw new PropertyParseException("Negative value", key, String.valueOf(value));
		}
		return value;
	}


	/** Returns the configuration of the tenant, cached in its context. */
	public static TenantConfiguration from(final TenantContext tenantCtx) {
		TenantConfiguration config = tenantCtx.getAttribute(TenantConfiguration.class.getName(), TenantConfiguration.class);
		if (config == null) {
			config = new TenantConfiguration(tenantCtx.getTenantProperties());
			tenantCtx.setAttribute(TenantConfiguration.class.getName(), config);
		}
		return config;
	}


	@Override
	public void log() {
		LogManager.getLogger("MAIN").info("[SS0001] Subject session max lifetime / auth lifetime / max idle time (min): {} / {} / {}, quota per subject: {}",
			maxLifetime, authLifetime, maxIdleTime, quotaPerSubject);
	}
}
