package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Subject;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject authorisation that may be long-lived (persisted) and come with
 * a refresh token: the common part of the {@link PasswordGrantAuthorization}
 * and the {@link TokenExchangeAuthorization}. The assertion grant
 * authorisations have neither.
 */
@Immutable
abstract class RefreshableSubjectAuthorization extends SubjectAuthorization {


	/**
	 * Controls the authorisation lifetime, {@code true} for a long-lived
	 * (persisted) authorisation.
	 */
	private final boolean longLived;


	/**
	 * The refresh token specification.
	 */
	private final RefreshTokenSpec refreshTokenSpec;


	/**
	 * Creates a new refreshable subject authorisation, with the
	 * parameters of the public subclass constructors.
	 */
	RefreshableSubjectAuthorization(final Subject subject,
		  final Scope scope,
		  final boolean longLived,
		  final @Nullable AccessTokenSpec accessTokenSpec,
		  final @Nullable RefreshTokenSpec refreshTokenSpec,
		  final @Nullable IDTokenSpec idTokenSpec,
		  final @Nullable ClaimsSpec claimsSpec,
		  final @Nullable JSONObject data) {
		super(subject, scope, accessTokenSpec, idTokenSpec, claimsSpec, data);
		this.longLived = longLived;
		this.refreshTokenSpec = refreshTokenSpec != null ? refreshTokenSpec : new RefreshTokenSpec(false, 0L);
	}


	/**
	 * Returns {@code true} if the authorisation is long-lived
	 * (persisted).
	 *
	 * @return {@code true} if long-lived.
	 */
	public boolean isLongLived() {
		return longLived;
	}


	/**
	 * Returns the refresh token specification.
	 *
	 * @return The refresh token specification.
	 */
	public RefreshTokenSpec getRefreshTokenSpec() {
		return refreshTokenSpec;
	}
}
