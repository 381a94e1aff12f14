/*
 * Declares how the federation client registration endpoint URI is derived from an issuer
 * identifier.
 */
package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;

/**
 * Federation endpoint resolver.
 */
public interface FederationEndpointResolver {


	URI resolveFederationRegistrationEndpoint(final Issuer issuer);
}
