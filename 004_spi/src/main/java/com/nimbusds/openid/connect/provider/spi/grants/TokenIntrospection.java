package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Lazy introspection of the subject token of a token exchange grant,
 * when the subject token is a locally issued access token.
 */
public interface TokenIntrospection {


	/**
	 * Returns the authorisation of the subject token, if it is a valid
	 * access token issued by this provider to the requesting client.
	 *
	 * @return The access token authorisation, {@code null} if the
	 *         subject token is not such an access token.
	 */
	@Nullable AccessTokenAuthorization getAccessTokenAuthorization();


	/**
	 * Returns the metadata of the client to which the subject token was
	 * issued.
	 *
	 * @return The client metadata, {@code null} if not available.
	 */
	@Nullable OIDCClientMetadata getOIDCClientMetadata();
}
