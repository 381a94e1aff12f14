package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.client.ClientRegistrationResponse;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientRegistrationRequest;

/**
 * Interface supporting dynamic client registration.
 *
 * <p>Part of server client provisioning SPI.
 */
public interface PublicClientRegistration {
	
	
	/**
	 * Performs a client registration request.
	 *
	 * @param regRequest The client registration request. Not
	 *                   {@code null}.
	 * @param dryRun     If {@code true} the registration is validated
	 *                   but not stored.
	 * @param reqCtx     The HTTP request context. Not {@code null}.
	 *
	 * @return The success response.
	 */
	ClientRegistrationResponse registerClient(final OIDCClientRegistrationRequest regRequest,
						  final boolean dryRun,
						  final RequestContext reqCtx);
}
