// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.servlet;


import java.util.Properties;

import org.apache.logging.log4j.LogManager;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;


/**
 * The monitoring API; only its configuration is used here.
 */
public final class MonitorServlet {


	/**
	 * The monitoring API configuration: the SHA-256 hash (hex) of the API
	 * access token in {@code monitor.apiAccessTokenSHA256}, more in
	 * {@code monitor.apiAccessTokenSHA256.*}; none disables the API.
	 */
	public static class Configuration implements LoggableConfiguration {


		/**
		 * The API access token validator, {@code null} if the API is
		 * disabled.
		 */
		public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;


		/**
		 * @throws ConfigurationException On an invalid property.
		 */
		public Configuration(final Properties props) {
			try {
				apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(
					new PropertyRetriever(props), "monitor.apiAccessTokenSHA256", false, "monitor.apiAccessTokenSHA256.");
			} catch (PropertyParseException e) {
				throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
			}
		}


		@Override
		public void log() {
			LogManager.getLogger("MAIN").info("[CM7001] Monitor API enabled: {}", apiAccessTokenSHA256 != null);
		}
	}


	private MonitorServlet() {}
}
