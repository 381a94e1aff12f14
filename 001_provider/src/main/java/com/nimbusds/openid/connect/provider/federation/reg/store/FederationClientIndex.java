package com.nimbusds.openid.connect.provider.federation.reg.store;

import com.nimbusds.openid.connect.provider.federation.reg.FederationClient;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.tenants.manager.TID;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The federation clients index.
 */
public interface FederationClientIndex {
	

	/**
	 * Adds a federated client to the index.
	 *
	 * @param client   The client to add. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not applicable.
	 */
	void add(final FederationClient client, final @Nullable TID tenantID);


	/**
	 * Gets a federated client by its entity ID.
	 *
	 * @param entityID The entity ID. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not applicable.
	 *
	 * @return The federated clients with the specified entity ID,
	 *         empty set if none were found.
	 */
	Set<FederationClient> get(final EntityID entityID, final @Nullable TID tenantID);

	
	/**
	 * How the federated client with the specified entity ID was 
	 * registered.
	 *
	 * @param entityID The entity ID. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not applicable.
	 * 
	 * @return The client registration: One of the constants in 
	 * 	{@link ClientRegistrationType}, {@code null} if the client
	 * 	wasn't found in the index.
	 */
	@Nullable
	ClientRegistrationType getFederationClientRegistrationType(final EntityID entityID, final @Nullable TID tenantID);


	/**
	 * Gets all federated clients in the index.
	 *
	 * @param consumer A consumer of the index's clients. Must not be
	 *                 {@code null}.
	 */
	void getAll(final Consumer<FederationClient> consumer, final @Nullable TID tenantID);


	/**
	 * Expires and removes all federation clients that have expired.
	 *
	 * @param expiredClientConsumer A consumer for the expired clients.
	 *                              Must not be {@code null}.
	 */
	void expire(final BiConsumer<TID, FederationClient> expiredClientConsumer);


	/**
	 * Deletes the federated client with the specified entity ID
	 * from the index.
	 *
	 * @return {@code true} if the client was deleted, {@code false} if
	 *         no such client was found.
	 */
	boolean delete(final EntityID entityID, final @Nullable TID tenantID);


	/**
	 * Removes all federation clients in the index.
	 *
	 * @param tenantID The tenant ID, {@code null} if not applicable.
	 */
	void clear(final @Nullable TID tenantID);
}
