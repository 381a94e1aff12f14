// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.config;


/**
 * A configuration that can log its settings.
 */
public interface LoggableConfiguration {


	/**
	 * Logs the configuration settings.
	 */
	void log();
}
