package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.client.ClientDeleteRequest;
import com.nimbusds.oauth2.sdk.client.ClientReadRequest;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationErrorResponse;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationResponse;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientUpdateRequest;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Sub-interface of {@link PublicClientRegistration} supporting
 * client registration management operations.
 */
public interface PublicClientManagement extends PublicClientRegistration {
	
	
	/**
	 * Performs a client information read request.
	 *
	 * @param readRequest   The client read request. Not {@code null}.
	 * @param tenantContext The tenant context. Not {@code null}.
	 *
	 * @return The success response, with error details.
	 */
	ClientRegistrationResponse readClient(final ClientReadRequest readRequest,
					      final TenantContext tenantContext);
	
	
	/**
	 * Performs a client information update request.
	 *
	 * @param updateRequest The client update request. Not {@code null}.
	 * @param dryRun        If {@code true} the update is validated but
	 *                      not stored.
	 * @param tenantContext The tenant context. Not {@code null}.
	 *
	 * @return The success response, with error details.
	 */
	ClientRegistrationResponse updateClient(final OIDCClientUpdateRequest updateRequest,
					        final boolean dryRun,
					        final TenantContext tenantContext);
	
	
	/**
	 * Performs a client information delete request.
	 *
	 * @param deleteRequest The client delete request. Not {@code null}.
	 * @param tenantContext The tenant context. Not {@code null}.
	 *
	 * @return {@code null} of no error, else error details.
	 */
	@Nullable
	ClientRegistrationErrorResponse deleteClient(final ClientDeleteRequest deleteRequest,
						     final TenantContext tenantContext);
	
	
	/**
	 * Clears the cached client information, optionally limited to the
	 * specified tenant ID.
	 *
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	void clear(@Nullable final TID tenantID);
}
