package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * ID token validator interface, validates ID tokens issued by this OP and
 * ID token hints.
 */
public interface IDTokenValidator extends IDTokenHintValidator {


	/**
	 * Validates a signed or encrypted ID token issued by this OP.
	 *
	 * @param idToken            The ID token as a JWT. Must not be
	 *                           {@code null}.
	 * @param clientInfoSupplier The OpenID Connect client information
	 *                           supplier. Must not be {@code null}.
	 * @param tenantCtx          The tenant context. Must not be
	 *                           {@code null}.
	 *
	 * @return The validated ID token claims set.
	 *
	 * @throws BadJWTException                 If the ID token is invalid.
	 * @throws ClientMetadataConflictException If the ID token algorithms
	 *                                         can't be resolved.
	 * @throws GeneralException                If the ID token issuer is
	 *                                         invalid.
	 */
	IDTokenClaimsSet validateIDToken(final JWT idToken, final OIDCClientInformationSupplier clientInfoSupplier, final TenantContext tenantCtx)
		throws BadJWTException, ClientMetadataConflictException, GeneralException;
}
