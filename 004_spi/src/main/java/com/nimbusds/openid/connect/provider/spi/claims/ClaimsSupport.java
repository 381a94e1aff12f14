package com.nimbusds.openid.connect.provider.spi.claims;

import java.util.Set;

/**
 * The OpenID claims that a claims source supports.
 */
public interface ClaimsSupport {


	/**
	 * Returns the names of the supported OpenID claims. A name may have
	 * a language tag suffix, e.g. {@code name#de}, and a trailing
	 * {@code *} may stand for a family of claims, e.g.
	 * {@code https://claims.example.com/*}.
	 *
	 * @return The supported claim names, empty set if none.
	 */
	Set<String> supportedClaims();
}
