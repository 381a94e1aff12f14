package com.nimbusds.openid.connect.provider.logout.endpoint;

import com.nimbusds.oauth2.sdk.id.State;

import java.net.URI;

import jakarta.ws.rs.core.UriBuilder;

/**
 * Utility methods.
 */
public final class Utils {


	/**
	 * Composes the final RP post logout redirection URI to use. The
	 * query part of the URI is extended with the optional state
	 * parameter.
	 *
	 * @param postLogoutRedirectURI The RP post logout redirection URI,
	 *                              {@code null} if none.
	 * @param state                 The state parameter, {@code null}
	 *                              if none.
	 *
	 * @return The final RP post logout redirection URI.
	 */
	public static URI composeFinalPostLogoutRedirectURI(final URI postLogoutRedirectURI,
							    final State state) {

		// Without a URI there is nowhere to redirect, and without a state the URI is returned as
		// given.
		if (postLogoutRedirectURI == null || state == null) {
			return postLogoutRedirectURI;
		}

		return UriBuilder.fromUri(postLogoutRedirectURI)
			.queryParam("state", state.getValue())
			.build();
	}


	/**
	 * Prevents public instantiation.
	 */
	private Utils() {}
}
