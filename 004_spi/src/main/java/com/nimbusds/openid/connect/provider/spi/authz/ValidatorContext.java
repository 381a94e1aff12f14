package com.nimbusds.openid.connect.provider.spi.authz;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.op.ReadOnlyOIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

/**
 * Context passed to an {@link AuthorizationRequestValidator}.
 */
public interface ValidatorContext {


	/**
	 * Returns the OpenID provider issuer.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();


	/**
	 * Returns the OpenID provider metadata.
	 *
	 * @return The provider metadata.
	 */
	ReadOnlyOIDCProviderMetadata getReadOnlyOIDCProviderMetadata();


	/**
	 * Returns the registered information of the requesting client.
	 *
	 * @return The client information.
	 */
	OIDCClientInformation getOIDCClientInformation();


	/**
	 * Returns the request as received, before any request object was
	 * resolved.
	 *
	 * @return The raw authorisation request.
	 */
	AuthorizationRequest getRawRequest();
}
