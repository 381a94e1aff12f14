package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.openid.connect.provider.reg.access.Authorization;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * Internal OpenID Connect client registration.
 */
public interface InternalClientRegistration {


	/**
	 * Registers an OpenID Connect client.
	 *
	 * @param metadata   The client metadata. Must not be {@code null}.
	 * @param access     The resource access context. Must not be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant context. Must be set to the OpenID
	 *                   Provider's Issuer. Must not be {@code null}.
	 *
	 * @return The client information for the registered client.
	 *
	 * @throws InvalidRegistrationException Invalid registration request.
	 */
	default OIDCClientInformation registerClient(final OIDCClientMetadata metadata, final Authorization access, final TenantContext tenantCtx)
		throws InvalidRegistrationException {
		
		return registerClient(metadata, access, false, tenantCtx);
	}
	
	
	/**
	 * Registers an OpenID Connect client.
	 *
	 * @param metadata   The client metadata. Must not be {@code null}.
	 * @param access     The resource access context. Must not be
	 *                   {@code null}.
	 * @param dryRun     If {@code true} the registration is validated
	 *                   but not stored.
	 * @param tenantCtx  The tenant context. Must be set to the OpenID
	 *                   Provider's Issuer. Must not be {@code null}.
	 *
	 * @return The client information for the registered client.
	 *
	 * @throws InvalidRegistrationException Invalid registration request.
	 */
	OIDCClientInformation registerClient(final OIDCClientMetadata metadata, final Authorization access, final boolean dryRun, final TenantContext tenantCtx)
		throws InvalidRegistrationException;
}
