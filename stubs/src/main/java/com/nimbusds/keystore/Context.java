// Stand-in for the maker's key store class of this name (file-based, single tenant; only the members this project calls).
package com.nimbusds.keystore;


/**
 * The key set contexts.
 */
public enum Context {

	/**
	 * The OpenID provider / authorisation server keys.
	 */
	OP,

	/**
	 * The OpenID federation entity keys.
	 */
	FEDERATION
}
