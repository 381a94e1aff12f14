package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Security objects (tokens).
 */
@Immutable
final class OIDCSecurityObjects {


	/**
	 * The authorisation code, {@code null} if not issued.
	 */
	private final @Nullable AuthorizationCode code;


	/**
	 * The ID Token, {@code null} if not issued.
	 */
	private final @Nullable JWT idToken;


	/**
	 * The access token, {@code null} if not issued.
	 */
	private final @Nullable AccessToken accessToken;


	/**
	 * Creates a new OpenID Connect security objects (tokens)
	 * representation.
	 *
	 * @param code        The authorisation code, {@code null} if not
	 *                    issued.
	 * @param idToken     The ID Token, {@code null} if not issued.
	 * @param accessToken The access token, {@code null} if not issued.
	 */
	OIDCSecurityObjects(@Nullable final AuthorizationCode code,
			    @Nullable final JWT idToken,
			    @Nullable final AccessToken accessToken) {
		// Any of the three may be null, depending on which tokens the response type issues;
		// callers must check each.
		this.code       = code;
		this.idToken    = idToken;
		this.accessToken = accessToken;
	}


	/**
	 * Returns the authorisation code.
	 *
	 * @return The authorisation code, {@code null} if not issued.
	 */
	public @Nullable AuthorizationCode getAuthorizationCode() {
		return code;
	}


	/**
	 * Returns the ID Token.
	 *
	 * @return The ID Token, {@code null} if not issued.
	 */
	public @Nullable JWT getIDToken() {
		return idToken;
	}


	/**
	 * Returns the access token.
	 *
	 * @return The access token, {@code null} if not issued.
	 */
	public @Nullable AccessToken getAccessToken() {
		return accessToken;
	}
}
