package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.jwt.JWTClaimsSet;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

/**
 * access token issue event.
 */
@Immutable
public class AccessTokenIssueEvent extends EventObject {


	private static final long serialVersionUID = 1L;


	/**
	 * The claims of the issued access token.
	 */
	private final JWTClaimsSet jwtClaimsSet;


	/**
	 * Creates a new access token issue event.
	 *
	 * @param source       The event source. Must not be {@code null}.
	 * @param jwtClaimsSet The claims of the issued access token (for an
	 *                     identifier-based token, its claims as if it
	 *                     were self-contained). Must not be
	 *                     {@code null}.
	 */
	public AccessTokenIssueEvent(final Object source, final JWTClaimsSet jwtClaimsSet) {
		super(source);
		if (jwtClaimsSet == null) {
			throw new IllegalArgumentException("The JWT claims set must not be null");
		}
		this.jwtClaimsSet = jwtClaimsSet;
	}


	/**
	 * Returns the claims of the issued access token.
	 *
	 * @return The JWT claims set.
	 */
	public JWTClaimsSet getJWTClaimsSet() {
		return jwtClaimsSet;
	}
}
