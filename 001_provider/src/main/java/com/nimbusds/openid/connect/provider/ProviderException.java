package com.nimbusds.openid.connect.provider;


/**
 * Unchecked exception signalling a provider start-up, configuration or
 * internal error.
 */
public class ProviderException extends RuntimeException {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new provider exception.
	 */
	public ProviderException() {
		super();
	}
	
	
	/**
	 * Creates a new provider exception with the specified message.
	 *
	 * @param message The exception message.
	 */
	public ProviderException(final String message) {
		super(message);
	}
	
	
	/**
	 * Creates a new provider exception with the specified message and
	 * cause.
	 *
	 * @param message The exception message.
	 * @param cause   The exception cause.
	 */
	public ProviderException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
