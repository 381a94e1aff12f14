package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Subject;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation produced by a {@link PasswordGrantHandler}.
 */
@Immutable
public class PasswordGrantAuthorization extends RefreshableSubjectAuthorization {


	/**
	 * Creates a new password grant authorisation.
	 *
	 * @param subject          The subject. Must not be {@code null}.
	 * @param scope            The authorised scope. Must not be
	 *                         {@code null}.
	 * @param longLived        Controls the authorisation lifetime,
	 *                         {@code true} for a long-lived (persisted)
	 *                         authorisation.
	 * @param accessTokenSpec  The access token specification,
	 *                         {@code null} for the default.
	 * @param refreshTokenSpec The refresh token specification,
	 *                         {@code null} for no refresh token.
	 * @param idTokenSpec      The ID token specification, {@code null}
	 *                         for none.
	 * @param claimsSpec       The claims specification, {@code null} for
	 *                         none.
	 * @param data             Additional data to store with the
	 *                         authorisation, {@code null} if none.
	 */
	public PasswordGrantAuthorization(final Subject subject,
		  final Scope scope,
		  final boolean longLived,
		  final @Nullable AccessTokenSpec accessTokenSpec,
		  final @Nullable RefreshTokenSpec refreshTokenSpec,
		  final @Nullable IDTokenSpec idTokenSpec,
		  final @Nullable ClaimsSpec claimsSpec,
		  final @Nullable JSONObject data) {
		super(subject, scope, longLived, accessTokenSpec, refreshTokenSpec, idTokenSpec, claimsSpec, data);
	}
}
