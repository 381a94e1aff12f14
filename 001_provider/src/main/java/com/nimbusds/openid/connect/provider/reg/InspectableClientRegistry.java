package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.RemoteJWTRetriever;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaimsCache;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

/**
 * Inspectable client registry.
 */
public interface InspectableClientRegistry {


	/**
	 * Retrieves a client by the specified client ID.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 *
	 * @return The client information, {@code null} if not found.
	 */
	OIDCClientInformation getClient(final ClientID clientID);


	/**
	 * Enumerates the clients of this client registry.
	 *
	 * @param appender The appender to handle the client information. Must
	 *                 not be {@code null}.
	 */
	void getClients(final ClientInformationAppender appender);


	/**
	 * Returns the remote JWT retriever.
	 *
	 * @return The remote JWT retriever.
	 */
	RemoteJWTRetriever getRemoteJWTRetriever();


	/**
	 * Returns the client remote JWKSet source.
	 *
	 * @return The client remote JWKSet source.
	 */
	RemoteClientJWKSetSource getRemoteClientJWKSetSource();


	/**
	 * Returns the shared JWT claims cache.
	 *
	 * @return The cache.
	 */
	RequestJWTClaimsCache getRequestJWTClaimsCache();
}
