/*
 * Declares how the token endpoint URI is derived from an issuer.
 */
package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;

/**
 * Token endpoint resolver.
 */
public interface TokenEndpointResolver {


	URI resolveTokenEndpointURI(final Issuer issuer);
}
