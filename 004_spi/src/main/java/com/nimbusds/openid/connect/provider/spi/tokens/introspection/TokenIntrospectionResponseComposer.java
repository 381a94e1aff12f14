package com.nimbusds.openid.connect.provider.spi.tokens.introspection;

import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service Provider Interface (SPI) for composing token introspection
 * (RFC 7662) responses. At most one enabled implementation may be
 * loaded; without one the provider composes a default response.
 */
public interface TokenIntrospectionResponseComposer extends Lifecycle {


	/**
	 * Composes a token introspection response.
	 *
	 * @param tokenAuthz The authorisation of the introspected access
	 *                   token, {@code null} if the token is invalid,
	 *                   expired or revoked.
	 * @param context    The token introspection context. Must not be
	 *                   {@code null}.
	 *
	 * @return The token introspection response. Must be inactive if
	 *         the token authorisation is {@code null}.
	 */
	TokenIntrospectionSuccessResponse compose(final @Nullable AccessTokenAuthorization tokenAuthz,
						  final TokenIntrospectionContext context);
}
