package com.nimbusds.openid.connect.provider.reg.resources.retrieval;

import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;
import java.net.URI;

/**
 * Interface for remote client JWK set retrievers.
 */
public interface RemoteJWKSetRetriever {
	
	
	/**
	 * Retrieves a JWK set from the specified URI.
	 *
	 * @param uri The URI. Must not be {@code null}.
	 *
	 * @return The resolved JWK set.
	 *
	 * @throws IOException On a I/O exception.
	 */
	JWKSet retrieveJWKSet(final URI uri)
		throws IOException;
}
