package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.oauth2.sdk.id.Subject;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject hinted by an ID token (hint).
 *
 * @param authenticated The authenticated subject. Must not be
 *                      {@code null}.
 * @param impersonated  The impersonated subject, {@code null} if none.
 */
public record HintedSubject(Subject authenticated, @Nullable Subject impersonated) {
	
	
	/**
	 * Creates a new hinted subject.
	 */
	public HintedSubject {
		Objects.requireNonNull(authenticated);
	}
}
