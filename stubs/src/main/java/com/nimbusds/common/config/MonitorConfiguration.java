// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.config;


import java.util.Properties;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;
import org.apache.logging.log4j.LogManager;


/**
 * Monitoring configuration, properties with prefix {@code monitor.}:
 *
 * <ul>
 *     <li>{@code monitor.enableEntryCountGauges} -- whether cache entry
 *         count gauges are computed, default {@code true}.
 *     <li>{@code monitor.entryCountCacheTimeout} -- seconds to cache a
 *         computed entry count, 0 for none, default 0.
 * </ul>
 */
public class MonitorConfiguration implements LoggableConfiguration {


	public final boolean enableEntryCountGauges;


	public final int entryCountCacheTimeout;


	public MonitorConfiguration(final Properties props) {
		PropertyRetriever pr = new PropertyRetriever(props);
		try {
			enableEntryCountGauges = pr.getOptBoolean("monitor.enableEntryCountGauges", true);
			entryCountCacheTimeout = pr.getOptInt("monitor.entryCountCacheTimeout", 0);
			if (entryCountCacheTimeout < 0) {
				throw new PropertyParseException("Must not be negative", "monitor.entryCountCacheTimeout", "" + entryCountCacheTimeout);
			}
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {
		LogManager.getLogger("MAIN").info("[CM7000] Monitor: entry count gauges enabled: {}, cache timeout: {} s",
			enableEntryCountGauges, entryCountCacheTimeout);
	}
}
