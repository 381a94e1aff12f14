/*
 * Declares how the client registration endpoint URI is derived from an issuer identifier.
 */
package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;

/**
 * Client registration endpoint resolver.
 */
public interface RegistrationEndpointResolver {


	URI resolveRegistrationEndpointURI(final Issuer issuer);
}
