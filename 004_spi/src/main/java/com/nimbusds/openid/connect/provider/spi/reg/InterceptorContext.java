package com.nimbusds.openid.connect.provider.spi.reg;

import com.nimbusds.oauth2.sdk.id.Issuer;

/**
 * Context passed to a {@link RegistrationInterceptor}.
 */
public interface InterceptorContext {


	/**
	 * Returns the OpenID provider issuer.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();


	/**
	 * Returns {@code true} if the provider allows open client
	 * registration, without an access token.
	 *
	 * @return {@code true} if open registration is allowed.
	 */
	boolean openRegistrationIsAllowed();
}
