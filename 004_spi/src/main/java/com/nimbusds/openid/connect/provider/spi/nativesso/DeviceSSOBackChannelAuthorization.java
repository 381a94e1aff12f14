package com.nimbusds.openid.connect.provider.spi.nativesso;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.provider.spi.grants.AccessTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.ClaimsSpec;
import com.nimbusds.openid.connect.provider.spi.grants.GrantAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.IDTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.RefreshTokenSpec;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation produced by a {@link DeviceSSOHandler} for a back-channel
 * OpenID Connect Native SSO request.
 */
@Immutable
public class DeviceSSOBackChannelAuthorization extends GrantAuthorization {


	/**
	 * The refresh token specification.
	 */
	private final RefreshTokenSpec refreshTokenSpec;


	/**
	 * The ID token specification.
	 */
	private final IDTokenSpec idTokenSpec;


	/**
	 * Creates a new device SSO back-channel authorisation.
	 *
	 * @param scope            The authorised scope. Must not be
	 *                         {@code null}.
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
	public DeviceSSOBackChannelAuthorization(final Scope scope,
						 final @Nullable AccessTokenSpec accessTokenSpec,
						 final @Nullable RefreshTokenSpec refreshTokenSpec,
						 final @Nullable IDTokenSpec idTokenSpec,
						 final @Nullable ClaimsSpec claimsSpec,
						 final @Nullable JSONObject data) {
		super(scope, accessTokenSpec, claimsSpec, data);
		this.refreshTokenSpec = refreshTokenSpec != null ? refreshTokenSpec : new RefreshTokenSpec(false, 0L);
		this.idTokenSpec = idTokenSpec != null ? idTokenSpec : IDTokenSpec.NONE;
	}


	/**
	 * Returns the refresh token specification.
	 *
	 * @return The refresh token specification.
	 */
	public RefreshTokenSpec getRefreshTokenSpec() {
		return refreshTokenSpec;
	}


	/**
	 * Returns the ID token specification.
	 *
	 * @return The ID token specification.
	 */
	public IDTokenSpec getIDTokenSpec() {
		return idTokenSpec;
	}
}
