// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.config;


/**
 * Invalid or missing configuration. Unchecked, usually with a
 * {@link com.thetransactioncompany.util.PropertyParseException} cause.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;


	public ConfigurationException(final String message) {
		super(message);
	}


	public ConfigurationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
