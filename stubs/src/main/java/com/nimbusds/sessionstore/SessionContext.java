// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore;


/**
 * The context in which a subject session was established.
 */
public enum SessionContext {

	/** Browser (web) session. */
	WEB,

	/** Non-interactive authentication session (CIBA). */
	NIA,

	/** Native client group session (device SSO). */
	NCG;


	/** Returns the lower case JSON value. */
	public String toJSONValue() {
		return name().toLowerCase();
	}


	/** Parses a JSON value, {@code null} or an empty string gives {@link #WEB}. */
	public static SessionContext parse(final String value)
		throws com.nimbusds.oauth2.sdk.ParseException {
		if (value == null || value.isEmpty()) {
			return WEB;
		}
		try {
			return valueOf(value.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new com.nimbusds.oauth2.sdk.ParseException("Invalid session context: " + value);
		}
	}
}
