package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * ID token hint validator interface.
 */
public interface IDTokenHintValidator {


	/**
	 * Validates an unsecured (plain), signed or encrypted ID token hint.
	 *
	 * @param idToken           The ID token as a JWT.
	 * @param clientInfoSupplier The OpenID Connect client information supplier.
	 *                          Must not be {@code null}.
	 * @param tenantCtx         The tenant context. Must not be {@code null}.
	 *
	 * @return The subject of the ID token.
	 *
	 * @throws BadJWTException               If the ID token (hint) is invalid.
	 * @throws ClientMetadataConflictException If the ID token algorithms can't
	 *                                       be resolved.
	 * @throws GeneralException              If the ID token issuer, audience
	 *                                       or subject is invalid.
	 */
	HintedSubject validateIDTokenHint(final JWT idToken, final OIDCClientInformationSupplier clientInfoSupplier, final TenantContext tenantCtx)
		throws BadJWTException, ClientMetadataConflictException, GeneralException;
}
