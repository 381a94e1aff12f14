package com.nimbusds.openid.connect.provider.federation.discovery;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Provider entity statement factory.
 */
public interface OPEntityStatementFactory {


	/**
	 * Creates and composes a new signed OpenID Provider entity statement.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The entity statement, {@code null} if OpenID Federation 1.0 is not enabled for the tenant.
	 */
	@Nullable EntityStatement compose(final TenantContext tenantCtx);
}
