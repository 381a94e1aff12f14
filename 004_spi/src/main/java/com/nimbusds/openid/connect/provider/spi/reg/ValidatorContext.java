package com.nimbusds.openid.connect.provider.spi.reg;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Context passed to a {@link FinalMetadataValidator}.
 */
public interface ValidatorContext {


	/**
	 * Returns the OpenID provider issuer.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();


	/**
	 * Returns the type of the credential that authorised the
	 * registration request.
	 *
	 * @return The authorisation credential type.
	 */
	AuthorizationCredentialType getAuthorizationCredentialType();


	/**
	 * Returns the client metadata as received in the registration
	 * request, before it was validated and defaults were applied.
	 *
	 * @return The received client metadata.
	 */
	OIDCClientMetadata getReceivedMetadata();
}
