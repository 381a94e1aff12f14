package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Client authentication context, passed to the client credentials
 * selector and the certificate binding verifier.
 */
@Immutable
public final class ClientAuthenticationContext implements com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationContext {
	
	
	/**
	 * The client authentication ID.
	 */
	private final ClientAuthenticationID id;
	
	
	/**
	 * The registered client information.
	 */
	private final OIDCClientInformation clientInfo;
	
	
	/**
	 * The tenant context.
	 */
	private final TenantContext tenantCtx;
	
	
	/**
	 * Creates a new client authentication context.
	 *
	 * @param id         The client authentication ID. Must not be
	 *                   {@code null}.
	 * @param clientInfo The registered client information. Must not be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 */
	public ClientAuthenticationContext(final ClientAuthenticationID id,
					   final OIDCClientInformation clientInfo,
					   final TenantContext tenantCtx) {
		this.id = Objects.requireNonNull(id);
		this.clientInfo = Objects.requireNonNull(clientInfo);
		this.tenantCtx = Objects.requireNonNull(tenantCtx);
	}
	
	
	@Override
	public ClientAuthenticationID getID() {
		return id;
	}
	
	
	@Override
	public OIDCClientInformation getOIDCClientInformation() {
		return clientInfo;
	}
	
	
	@Override
	public Issuer getIssuer() {
		return tenantCtx.getIssuer();
	}
	
	
	/**
	 * Returns the tenant context.
	 *
	 * @return The tenant context.
	 */
	public TenantContext getTenantContext() {
		return tenantCtx;
	}
}
