package com.nimbusds.openid.connect.provider;

/**
 * Version information.
 */
public final class Version {


	/**
	 * The current version.
	 */
	private static final String VERSION = "19.3";


	/**
	 * Returns the current version.
	 *
	 * @return The version string in dot notation, for example: 1.2.3.
	 */
	public static String getVersion() {

		// Returns the constant unchanged, for example 19.3.
		return VERSION;
	}
}
