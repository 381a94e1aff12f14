package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation produced for a third-party assertion grant (JWT or SAML
 * 2.0 bearer assertion issued by a trusted third party). Names the
 * client that is to receive the tokens.
 */
@Immutable
public class ThirdPartyAssertionAuthorization extends SubjectAuthorization {


	/**
	 * The identifier of the authorised client.
	 */
	private final ClientID clientID;


	/**
	 * Creates a new third-party assertion authorisation.
	 *
	 * @param subject         The subject. Must not be {@code null}.
	 * @param clientID        The identifier of the authorised client.
	 *                        Must not be {@code null}.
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
	public ThirdPartyAssertionAuthorization(final Subject subject,
						final ClientID clientID,
						final Scope scope,
						final @Nullable AccessTokenSpec accessTokenSpec,
						final @Nullable IDTokenSpec idTokenSpec,
						final @Nullable ClaimsSpec claimsSpec,
						final @Nullable JSONObject data) {
		super(subject, scope, accessTokenSpec, idTokenSpec, claimsSpec, data);
		if (clientID == null) {
			throw new IllegalArgumentException("The client ID must not be null");
		}
		this.clientID = clientID;
	}


	/**
	 * Returns the identifier of the authorised client.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {
		return clientID;
	}
}
