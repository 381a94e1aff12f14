package com.nimbusds.openid.connect.provider.dpop;

import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPIssuer;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.tenants.manager.TID;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * DPoP utilities.
 */
public class DPoPUtils {
	
	
	/**
	 * Creates a tenant aware DPoP {@link DPoPIssuer}.
	 *
	 * @param clientID The OAuth 2.0 client ID. Not {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not applicable.
	 *
	 * @return The DPoP issuer (prefixed with the tenant ID).
	 */
	public static DPoPIssuer createTenantAwareDPoPIssuer(final ClientID clientID,
							     final @Nullable TID tenantID) {
		// With a tenant, the issuer is the tenant ID, a colon and the client ID. For example,
		// tenant "t1" and client "abc" give "t1:abc", so the same client ID in two tenants is
		// tracked separately.
		if(tenantID != null)
			return new DPoPIssuer(tenantID + ":" + clientID);
		
		// Without a tenant, the issuer is the plain client ID.
		return new DPoPIssuer(clientID);
	}
	
	
	/**
	 * The constructor is private to prevent instantiation.
	 */
	private DPoPUtils() {
		//nop
	}
}
