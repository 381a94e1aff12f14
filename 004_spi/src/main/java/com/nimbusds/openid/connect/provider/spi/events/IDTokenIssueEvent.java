package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.id.Subject;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * ID token issue event.
 */
@Immutable
public class IDTokenIssueEvent extends EventObject {


	private static final long serialVersionUID = 1L;


	/**
	 * The claims of the issued ID token.
	 */
	private final JWTClaimsSet jwtClaimsSet;


	/**
	 * The local subject, if different from the ID token subject (e.g.
	 * for a pairwise subject), {@code null} if not specified.
	 */
	private final @Nullable Subject localSubject;


	/**
	 * Creates a new ID token issue event.
	 *
	 * @param source       The event source. Must not be {@code null}.
	 * @param jwtClaimsSet The claims of the issued ID token. Must not be
	 *                     {@code null}.
	 */
	public IDTokenIssueEvent(final Object source, final JWTClaimsSet jwtClaimsSet) {
		this(source, jwtClaimsSet, null);
	}


	/**
	 * Creates a new ID token issue event.
	 *
	 * @param source       The event source. Must not be {@code null}.
	 * @param jwtClaimsSet The claims of the issued ID token. Must not be
	 *                     {@code null}.
	 * @param localSubject The local subject, {@code null} if not
	 *                     specified.
	 */
	public IDTokenIssueEvent(final Object source, final JWTClaimsSet jwtClaimsSet, final @Nullable Subject localSubject) {
		super(source);
		if (jwtClaimsSet == null) {
			throw new IllegalArgumentException("The JWT claims set must not be null");
		}
		this.jwtClaimsSet = jwtClaimsSet;
		this.localSubject = localSubject;
	}


	/**
	 * Returns the claims of the issued ID token.
	 *
	 * @return The JWT claims set.
	 */
	public JWTClaimsSet getJWTClaimsSet() {
		return jwtClaimsSet;
	}


	/**
	 * Returns the local subject.
	 *
	 * @return The local subject, {@code null} if not specified.
	 */
	public @Nullable Subject getLocalSubject() {
		return localSubject;
	}
}
