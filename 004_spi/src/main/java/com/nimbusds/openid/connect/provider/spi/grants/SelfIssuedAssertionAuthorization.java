package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Subject;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation produced for a self-issued assertion grant (JWT or SAML
 * 2.0 bearer assertion issued by the client itself).
 */
@Immutable
public class SelfIssuedAssertionAuthorization extends SubjectAuthorization {


	/**
	 * Creates a new self-issued assertion authorisation.
	 *
	 * @param subject         The subject. Must not be {@code null}.
	 * @param scope           The authorised scope. Must not be
	 *                        {@code null}.
	 * @param accessTokenSpec The access token specification, {@code null}
	 *                        for the default.
	 * @param idTokenSpec     The ID token specification, {@code null} for
	 *                        none.
	 * @param claimsSpec      The claims specification, {@code null} for
	 *                        none.
	 * @param data            Additional data to store with the
	 *                        authorisation, {@code null} if none.
	 */
	public SelfIssuedAssertionAuthorization(final Subject subject,
						final Scope scope,
						final @Nullable AccessTokenSpec accessTokenSpec,
						final @Nullable IDTokenSpec idTokenSpec,
						final @Nullable ClaimsSpec claimsSpec,
						final @Nullable JSONObject data) {
		super(subject, scope, accessTokenSpec, idTokenSpec, claimsSpec, data);
	}
}
