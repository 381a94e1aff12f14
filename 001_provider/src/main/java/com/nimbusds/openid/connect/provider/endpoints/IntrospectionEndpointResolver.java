package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;

/**
 * Token introspection endpoint resolver.
 */
public interface IntrospectionEndpointResolver {


	/**
	 * Resolves the OpenID Provider Token Introspection endpoint URI.
	 *
	 * @param issuer The issuer identifier. Must not be {@code null}.
	 *
	 * @return The Token Introspection endpoint URI.
	 */
	URI resolveIntrospectionEndpointURI(final Issuer issuer);
}
