package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Grant type validator.
 */
@Immutable
final class GrantTypeValidator {
	
	
	/**
	 * Adjusts the specified grant types for the OpenID Connect flow(s)
	 * indicated by the response types. If the grant types include
	 * 'authorization_code' or 'implicit', grant type
	 * 'authorization_code' will be added if the flow includes response
	 * type 'code', and grant type 'implicit' if the flow includes
	 * response types 'token' or 'id_token'.
	 *
	 * @param grantTypes    The grant types, may be empty but not
	 *                      {@code null}.
	 * @param responseTypes The response types, must not be
	 *                      {@code null}.
	 *
	 * @return The adjusted grant types, empty set if none.
	 */
	public static Set<GrantType> adjust(final Set<GrantType> grantTypes, final Set<ResponseType> responseTypes) {
		
		// Without code or implicit grants, response types add nothing and the same set instance is
		// returned.
		if (! grantTypes.contains(GrantType.AUTHORIZATION_CODE) && ! grantTypes.contains(GrantType.IMPLICIT)) {
			// OpenID Connect grant types not used, leave the
			// plain OAuth2 grant types intact
			return grantTypes;
		}
		
		// A copy is returned so the input set stays unmodified.
		Set<GrantType> adjustedGrantTypes = new HashSet<>(grantTypes);
		
		for (ResponseType rt: responseTypes) {
			// For example, response type "code id_token" adds both authorization_code and
			// implicit.
			if (rt.contains(ResponseType.Value.CODE))
				adjustedGrantTypes.add(GrantType.AUTHORIZATION_CODE);
			if (rt.contains(ResponseType.Value.TOKEN))
				adjustedGrantTypes.add(GrantType.IMPLICIT);
			if (rt.contains(OIDCResponseTypeValue.ID_TOKEN))
				adjustedGrantTypes.add(GrantType.IMPLICIT);
		}
		
		return adjustedGrantTypes;
	}
	
	
	/** Private constructor. */
	private GrantTypeValidator() {
	
	}
}
