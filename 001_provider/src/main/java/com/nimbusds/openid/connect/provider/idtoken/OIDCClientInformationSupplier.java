package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * OpenID Connect client information supplier for validation of an ID token
 * hint.
 */
public interface OIDCClientInformationSupplier {


	/**
	 * Returns the OpenID Connect client information.
	 *
	 * @return The OIDC client information.
	 */
	OIDCClientInformation get();


	/**
	 * Returns {@code true} if the client information must be resolved
	 * with the {@link #resolveWithIDTokenClaimsSet ID token hint
	 * claims set}. Default implementation returns {@code false}.
	 *
	 * @return {@code true} if the client information must be resolved
	 *         with the ID token hint claims set, else {@code false}.
	 */
	default boolean requiresIDTokenClaimsSet() {

		// By default the client is known in advance and the hint's claims are not needed to find
		// it.
		return false;
	}


	/**
	 * Resolves the client information with the supplied ID token hint
	 * claims set. Default implementation throws an {@link AssertionError}.
	 *
	 * @param idTokenHintClaimsSet The ID token hint claims set. Must not be
	 *                             {@code null}.
	 * @param tenantCtx            The tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @throws BadJWTException If the client couldn't be resolved.
	 */
	default void resolveWithIDTokenClaimsSet(final IDTokenClaimsSet idTokenHintClaimsSet, final TenantContext tenantCtx)
		throws BadJWTException {

		// This is reached only if an implementation returns true from requiresIDTokenClaimsSet
		// without overriding this method.
		throw new AssertionError("Method not implemented");
	}
}
