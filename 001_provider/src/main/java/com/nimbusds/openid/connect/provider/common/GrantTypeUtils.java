package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;

import java.util.HashSet;
import java.util.Set;

/**
 * Grant type utilities.
 */
public final class GrantTypeUtils {
	
	
	/**
	 * Infers the grant types corresponding to the specified OpenID 
	 * Connect response types.
	 *
	 * @param rts The OpenID Connect response types. May not be 
	 *            {@code null} or empty.
	 *
	 * @return The corresponding grant types.
	 */
	public static Set<GrantType> inferGrantTypes(final Set<ResponseType> rts) {

		final Set<GrantType> grantTypes = new HashSet<>();

		// A response type may hold several values, so one entry can add both grant types; the set
		// drops duplicates, and an empty input gives an empty set.
		for (ResponseType responseType : rts) {

			if (responseType.contains(ResponseType.Value.CODE))
				grantTypes.add(GrantType.AUTHORIZATION_CODE);

			// Either token or id_token alone is issued from the authorization endpoint, so both
			// map to the implicit grant.
			if (responseType.contains(ResponseType.Value.TOKEN) ||
				responseType.contains(OIDCResponseTypeValue.ID_TOKEN)) {
				grantTypes.add(GrantType.IMPLICIT);
			}
		}

		return grantTypes;
	}


	/**
	 * Prevents public instantiation. 
	 */
	private GrantTypeUtils() {

		// Nothing to do
	}
}
