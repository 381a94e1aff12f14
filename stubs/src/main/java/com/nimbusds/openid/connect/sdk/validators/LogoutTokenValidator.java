// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.validators;

import com.nimbusds.jose.JOSEObjectType;

/** Logout token validator constants (OIDC Back-Channel Logout 2.4). */
public final class LogoutTokenValidator {

	/** The logout token JWT type (typ). */
	public static final JOSEObjectType TYPE = new JOSEObjectType("logout+jwt");

	private LogoutTokenValidator() {
	}
}
