package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;

/**
 * Pushed authorization request (PAR) endpoint resolver.
 */
public interface PAREndpointResolver {


	/**
	 * Resolves the pushed authorization request endpoint URI from the issuer.
	 */
	URI resolvePAREndpointURI(final Issuer issuer);
}
