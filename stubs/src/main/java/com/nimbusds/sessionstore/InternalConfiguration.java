// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;


/**
 * Deployment-wide subject session store settings, prefix
 * {@code sessionStore.}:
 *
 * <ul>
 *     <li>{@code sessionStore.cacheName} The Infinispan cache holding
 *         the sessions. Default {@code sessionStore.sessionMap}.
 *     <li>{@code sessionStore.expiryScanInterval} Seconds between the
 *         scans for expired sessions, which fire the session expired
 *         events. Default 60.
 * </ul>
 */
public final class InternalConfiguration implements LoggableConfiguration {

	public final String cacheName;
	public final long expiryScanInterval;


	public InternalConfiguration(final Properties props) {
		PropertyRetriever pr = new PropertyRetriever(props);
		try {
			cacheName = pr.getOptString("sessionStore.cacheName", "sessionStore.sessionMap");
			expiryScanInterval = pr.getOptLong("sessionStore.expiryScanInterval", 60);
			if (expiryScanInterval < 1) {
				throw new PropertyParseException("Must be positive", "sessionStore.expiryScanInterval", String.valueOf(expiryScanInterval));
			}
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {
		LogManager.getLogger("MAIN").info("[SS0002] Subject session cache: {}, expiry scan interval: {} s", cacheName, expiryScanInterval);
	}
}
