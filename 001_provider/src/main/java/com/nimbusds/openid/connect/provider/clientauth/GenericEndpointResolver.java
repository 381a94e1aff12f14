package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

/**
 * Endpoint resolver.
 */
public interface GenericEndpointResolver {


	/**
	 * Returns the endpoint URI for the specified issuer.
	 *
	 * @param tenantIssuer The issuer (tenant context). Must not be
	 *                     {@code null}.
	 *
	 * @return The endpoint URI, {@code null} if not resolved.
	 */
	URI resolveEndpointURI(final Issuer tenantIssuer);


	/**
	 * Returns the extra audience URIs for client JWT authentication.
	 *
	 * @param tenantIssuer The issuer (tenant context). Must not be
	 *                     {@code null}.
	 *
	 * @return The extra audience URIs, empty set if none are registered.
	 */
	default Set<URI> resolveExtraAudienceURIsForJWTAuth(final Issuer tenantIssuer) {
		// Default for resolvers that register no extra audiences; implementations override to
		// accept more JWT "aud" values. An empty set leaves only the endpoint URI as the accepted
		// audience.
		return Collections.emptySet();
	}


}
