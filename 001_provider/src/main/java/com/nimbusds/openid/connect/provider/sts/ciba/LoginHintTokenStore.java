package com.nimbusds.openid.connect.provider.sts.ciba;

import com.nimbusds.tenants.manager.TID;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Store of login hint tokens for CIBA requests.
 */
public interface LoginHintTokenStore {
	
	
	/**
	 * Issues a new login hint token.
	 *
	 * @param authz           The token authorisation. Must not be
	 *                        {@code null}.
	 * @param lifetimeSeconds The token lifetime, in seconds.
	 * @param tenantID        The tenant ID, {@code null} if not
	 *                        specified.
	 *
	 * @return The login hint token value.
	 */
	String issue(final LoginHintTokenAuthorization authz, final long lifetimeSeconds, final @Nullable TID tenantID);
	
	
	/**
	 * Resolves the specified login hint token.
	 *
	 * @param token    The login hint token value. Must not be
	 *                 {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 *
	 * @return The token authorisation, {@code null} if the token is
	 *         invalid, expired or revoked.
	 */
	@Nullable LoginHintTokenAuthorization get(final String token, final @Nullable TID tenantID);
	
	
	/**
	 * Revokes the specified login hint token.
	 *
	 * @param token    The login hint token value. Must not be
	 *                 {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 */
	void revoke(final String token, final @Nullable TID tenantID);
}
