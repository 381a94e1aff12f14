package com.nimbusds.openid.connect.provider.spi.authz;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service Provider Interface (SPI) for additional validation of OAuth 2.0
 * and OpenID authentication requests, after the provider validated them.
 * At most one enabled implementation may be loaded.
 */
public interface AuthorizationRequestValidator extends Lifecycle {


	/**
	 * Validates the specified authorisation request.
	 *
	 * @param authzRequest The authorisation request, with any request
	 *                     object resolved. Must not be {@code null}.
	 * @param validatorCtx The validator context. Must not be
	 *                     {@code null}.
	 *
	 * @return The validated request, which may be modified.
	 *
	 * @throws InvalidAuthorizationRequestException If the request is
	 *                                              rejected.
	 */
	AuthorizationRequest validateAuthorizationRequest(final AuthorizationRequest authzRequest,
							  final ValidatorContext validatorCtx)
		throws InvalidAuthorizationRequestException;
}
