// Stand-in for the maker's property utility class of this name (only the members this project calls).
package com.thetransactioncompany.util;


/**
 * Thrown on a missing or malformed property; carries the property key and,
 * where known, the offending value.
 */
public class PropertyParseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String propertyKey;

	private final String propertyValue;


	public PropertyParseException(final String message) {
		this(message, null, null);
	}


	public PropertyParseException(final String message, final String propertyKey) {
		this(message, propertyKey, null);
	}


	public PropertyParseException(final String message, final String propertyKey, final String propertyValue) {
		super(message);
		this.propertyKey = propertyKey;
		this.propertyValue = propertyValue;
	}


	public String getPropertyKey() {
		return propertyKey;
	}


	public String getPropertyValue() {
		return propertyValue;
	}
}
