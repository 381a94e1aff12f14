package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

/**
 * Composes the client registration URI ({@code registration_client_uri})
 * of stored clients, which depends on the issuer the client is retrieved
 * under.
 */
public interface ClientRegistrationURIComposer {
	
	
	/**
	 * Recreates the registration URI of the specified client information
	 * for the specified issuer.
	 *
	 * @param clientInfo The client information, {@code null} if none.
	 * @param issuer     The issuer. Must not be {@code null}.
	 *
	 * @return The client information with the recreated registration
	 *         URI, {@code null} if none.
	 */
	OIDCClientInformation recreateURI(final OIDCClientInformation clientInfo, final Issuer issuer);
}
