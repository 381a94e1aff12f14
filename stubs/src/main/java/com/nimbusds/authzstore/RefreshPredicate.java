// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import com.nimbusds.jose.util.Base64URL;


/**
 * Additional check before a refresh token grant is honoured.
 */
public interface RefreshPredicate {

	/**
	 * @param authzRecord The authorisation record of the refresh token.
	 * @param sidKey      The subject session key the tokens are bound
	 *                    to, {@code null} if none.
	 *
	 * @return {@code true} to allow the refresh.
	 */
	boolean test(AuthorizationRecord authzRecord, Base64URL sidKey);
}
