package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.openid.connect.provider.authz.messages.in.DirectAuthorizationRequest;
import com.nimbusds.openid.connect.provider.authz.messages.out.DirectAuthorizationResponse;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * Handles {@link DirectAuthorizationRequest} messages.
 */
public interface DirectAuthorizationHandler {


	/**
	 * Processes a {@link DirectAuthorizationRequest} message.
	 *
	 * @param entity     The HTTP client entity. Not {@code null}.
	 * @param tenantCtx  The tenant and issuer. Not {@code null}.
	 *
	 * @return The HTTP response entity for success.
	 *
	 * @throws GeneralException If a processing exception to return to the
	 *                          OAuth 2.0 client as an error.
	 * @throws SessionQuotaException If an authorisation session quota was
	 *                               reached and the authorisation request
	 *                               could not be processed.
	 */
	DirectAuthorizationResponse submitDirectAuthorization(final DirectAuthorizationRequest entity,
							      final TenantContext tenantCtx)
		throws GeneralException, SessionQuotaException;
}
