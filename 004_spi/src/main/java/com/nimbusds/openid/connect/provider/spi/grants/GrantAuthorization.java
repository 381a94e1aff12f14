package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Audience;

import java.util.List;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Basic authorisation produced by a {@link GrantHandler}, for example
 * for a client credentials grant.
 */
@Immutable
public class GrantAuthorization {


	/**
	 * The authorised scope.
	 */
	private final Scope scope;


	/**
	 * The access token specification.
	 */
	private final AccessTokenSpec accessTokenSpec;


	/**
	 * The claims specification.
	 */
	private final ClaimsSpec claimsSpec;


	/**
	 * Additional data, {@code null} if none.
	 */
	private final @Nullable JSONObject data;


	/**
	 * Creates a new basic authorisation.
	 *
	 * @param scope           The authorised scope. Must not be
	 *                        {@code null}.
	 * @param accessTokenSpec The access token specification, {@code null}
	 *                        for the default.
	 * @param claimsSpec      The claims specification, {@code null} for
	 *                        none.
	 * @param data            Additional data to store with the
	 *                        authorisation, {@code null} if none.
	 */
	public GrantAuthorization(final Scope scope,
				  final @Nullable AccessTokenSpec accessTokenSpec,
				  final @Nullable ClaimsSpec claimsSpec,
				  final @Nullable JSONObject data) {
		if (scope == null) {
			throw new IllegalArgumentException("The scope must not be null");
		}
		this.scope = scope;
		this.accessTokenSpec = accessTokenSpec != null ? accessTokenSpec : new AccessTokenSpec();
		this.claimsSpec = claimsSpec != null ? claimsSpec : new ClaimsSpec();
		this.data = data;
	}


	/**
	 * Returns the authorised scope.
	 *
	 * @return The scope.
	 */
	public Scope getScope() {
		return scope;
	}


	/**
	 * Returns the explicit access token audience, as set in the access
	 * token specification.
	 *
	 * @return The audience, {@code null} if not specified.
	 */
	public @Nullable List<Audience> getAudience() {
		return accessTokenSpec.getAudience();
	}


	/**
	 * Returns the access token specification.
	 *
	 * @return The access token specification.
	 */
	public AccessTokenSpec getAccessTokenSpec() {
		return accessTokenSpec;
	}


	/**
	 * Returns the claims specification.
	 *
	 * @return The claims specification.
	 */
	public ClaimsSpec getClaimsSpec() {
		return claimsSpec;
	}


	/**
	 * Returns the additional data stored with the authorisation.
	 *
	 * @return The data, {@code null} if none.
	 */
	public @Nullable JSONObject getData() {
		return data;
	}
}
