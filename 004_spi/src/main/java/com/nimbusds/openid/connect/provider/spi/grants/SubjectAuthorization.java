package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;

import java.util.Date;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation for a subject (end-user), produced by a
 * {@link GrantHandler}.
 */
@Immutable
public class SubjectAuthorization extends GrantAuthorization {


	/**
	 * The authorised subject.
	 */
	private final Subject subject;


	/**
	 * The ID token specification.
	 */
	private final IDTokenSpec idTokenSpec;


	/**
	 * Creates a new subject authorisation.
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
	public SubjectAuthorization(final Subject subject,
				    final Scope scope,
				    final @Nullable AccessTokenSpec accessTokenSpec,
				    final @Nullable IDTokenSpec idTokenSpec,
				    final @Nullable ClaimsSpec claimsSpec,
				    final @Nullable JSONObject data) {
		super(scope, accessTokenSpec, claimsSpec, data);
		if (subject == null) {
			throw new IllegalArgumentException("The subject must not be null");
		}
		this.subject = subject;
		this.idTokenSpec = idTokenSpec != null ? idTokenSpec : IDTokenSpec.NONE;
	}


	/**
	 * Returns the authorised subject.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {
		return subject;
	}


	/**
	 * Returns the ID token specification.
	 *
	 * @return The ID token specification.
	 */
	public IDTokenSpec getIDTokenSpec() {
		return idTokenSpec;
	}


	/**
	 * Returns the subject authentication time, from the ID token
	 * specification.
	 *
	 * @return The authentication time, {@code null} if not specified.
	 */
	public @Nullable Date getAuthTime() {
		return idTokenSpec.getAuthTime();
	}


	/**
	 * Returns the Authentication Context Class Reference (ACR), from the
	 * ID token specification.
	 *
	 * @return The ACR, {@code null} if not specified.
	 */
	public @Nullable ACR getACR() {
		return idTokenSpec.getACR();
	}


	/**
	 * Returns the Authentication Methods References (AMR), from the ID
	 * token specification.
	 *
	 * @return The AMR list, {@code null} if not specified.
	 */
	public @Nullable List<AMR> getAMRList() {
		return idTokenSpec.getAMRList();
	}
}
