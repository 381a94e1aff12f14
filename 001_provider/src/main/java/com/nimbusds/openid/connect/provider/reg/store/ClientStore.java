package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.reg.ClientInformationAppender;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Registered clients store.
 */
public interface ClientStore extends JWKSetCache, RequestJWTClaimsCache {
	
	
	/**
	 * Initialises the client store.
	 */
	void init();
	
	
	/**
	 * Adds a new client.
	 *
	 * @param clientInfo The client information.
	 * @param jwkSet     The client JWK set, {@code null} if not set.
	 * @param tenantCtx  The OP tenant context.
	 *
	 * @return {@code true} if the client has been added, {@code false}
	 *         if a client with the same ID already exists in the store.
	 */
	boolean add(final OIDCClientInformation clientInfo, @Nullable final JWKSet jwkSet, final TenantContext tenantCtx);
	
	
	/**
	 * Returns the registered client information for the specified client ID.
	 *
	 * @param clientID  The client ID. Must not be {@code null}.
	 * @param tenantCtx The OP tenant context.
	 *
	 * @return The client information, {@code null} if not found.
	 */
	@Nullable OIDCClientInformation get(final ClientID clientID, final TenantContext tenantCtx);
	
	
	/**
	 * Returns all registered client informations.
	 *
	 * @param tenantCtx The OP tenant context.
	 * @param appender The client information appender. Must not be
	 *                 {@code null}.
	 */
	void getAll(final TenantContext tenantCtx, final ClientInformationAppender appender);
	
	
	/**
	 * Updates a registered client.
	 *
	 * @param clientInfo The client information.
	 * @param jwkSet     The client JWK set, {@code null} if not set.
	 * @param tenantCtx  The OP tenant context.
	 *
	 * @return {@code true} if the client has been updated, {@code false}
	 *         if client with the specified ID was not found.
	 */
	boolean update(final OIDCClientInformation clientInfo, @Nullable final JWKSet jwkSet, final TenantContext tenantCtx);
	
	
	/**
	 * Updates the secret of a registered client.
	 *
	 * @param clientID  The client ID. Must not be {@code null}.
	 * @param secret    The replacement client secret. If {@code null} the
	 *                  secret won't be changed.
	 * @param tenantCtx The OP tenant context.
	 *
	 * @return {@code true} if the client secret has been updated,
	 *         {@code false} if client with the specified ID was not found.
	 */
	boolean updateClientSecret(final ClientID clientID, @Nullable final Secret secret, final TenantContext tenantCtx);
	
	
	/**
	 * Deletes a registered client.
	 *
	 * @param clientID  The client ID. Must not be {@code null}.
	 * @param tenantCtx The OP tenant context.
	 *
	 * @return {@code true} if the client has been deleted, {@code false}
	 *         if client with the specified ID was not found.
	 */
	boolean delete(final ClientID clientID, final TenantContext tenantCtx);
	
	
	/**
	 * Clears the client store.
	 *
	 * @param tenantID The tenant ID. If {@code null} all clients added from
	 *                 all tenants will be deleted.
	 */
	void clear(@Nullable final TID tenantID);
	
	
	/**
	 * Shuts down the client store.
	 */
	void shutdown();
}
