package com.nimbusds.openid.connect.provider.spi.par;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service Provider Interface (SPI) for additional validation of pushed
 * authorisation requests (RFC 9126), after the provider validated them.
 * At most one enabled implementation may be loaded.
 */
public interface PARValidator extends Lifecycle {


	/**
	 * Validates the specified pushed authorisation request.
	 *
	 * @param authzRequest The pushed authorisation request. Must not be
	 *                     {@code null}.
	 * @param validatorCtx The validator context. Must not be
	 *                     {@code null}.
	 *
	 * @return The validated request, which may be modified.
	 *
	 * @throws InvalidPushedAuthorizationRequestException If the request
	 *                                                    is rejected.
	 */
	AuthorizationRequest validatePushedAuthorizationRequest(final AuthorizationRequest authzRequest,
								final ValidatorContext validatorCtx)
		throws InvalidPushedAuthorizationRequestException;
}
