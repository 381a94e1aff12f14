package com.nimbusds.openid.connect.provider.reg.resources.retrieval;

import com.nimbusds.jwt.JWT;

import java.io.IOException;
import java.net.URI;

/**
 * Interface for remote client request object JWT retrievers.
 */
public interface RemoteJWTRetriever {


	/**
	 * Retrieves a request object JWT from the specified URI.
	 *
	 * @param uri The request object JWT URI. Must not be {@code null}.
	 *
	 * @return The resolved request object JWT.
	 *
	 * @throws IOException On a I/O exception.
	 */
	JWT retrieveJWT(final URI uri)
		throws IOException;
}
