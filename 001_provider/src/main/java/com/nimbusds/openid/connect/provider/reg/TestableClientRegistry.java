package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * Client registry that supports internal unit testing. Superset of the
 * {@link ExtendedReadOnlyClientRegistry} interface.
 *
 * <p>Part of server client provisioning SPI.
 */
public interface TestableClientRegistry extends ExtendedReadOnlyClientRegistry {
	
	
	/**
	 * Registers the specified client metadata.
	 *
	 * <p><strong>Warning: This method exists solely for unit testing and
	 * must not be called by runtime code!</strong>
	 *
	 * @param clientMetadata The client metadata. Not {@code null}.
	 * @param tenantContext  The tenant context. Not {@code null}.
	 *
	 * @return The registered client information, with the generated
	 *         client ID, secret and other client data.
	 *
	 * @throws InvalidRegistrationException If the specified client
	 *                                      metadata is invalid.
	 */
	OIDCClientInformation registerClientForTest(final OIDCClientMetadata clientMetadata,
						    final TenantContext tenantContext)
		throws InvalidRegistrationException;
}
