package com.nimbusds.openid.connect.provider.authz.resolvers.reqobj;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.jcip.annotations.Immutable;

/**
 * Context for the verification of an OpenID request JWT.
 */
@Immutable
public final class RequestJWTContext implements SecurityContext {


	/**
	 * The associated OpenID client information.
	 */
	private final OIDCClientInformation clientInfo;


	/**
	 * Creates a new request JWT verification context.
	 *
	 * @param clientInfo The associated OpenID client information. Must
	 *                   not be {@code null}.
	 */
	public RequestJWTContext(final OIDCClientInformation clientInfo) {
		// The context only carries the client whose keys and registration the request JWT is
		// checked against.
		assert clientInfo != null;
		this.clientInfo = clientInfo;
	}


	/**
	 * Gets the associated OpenID client information.
	 *
	 * @return The OpenID client information.
	 */
	public OIDCClientInformation getOIDCClientInformation() {
		return clientInfo;
	}
}
