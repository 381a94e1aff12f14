package com.nimbusds.openid.connect.provider.spi.tokens.response;

import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service Provider Interface (SPI) for customising token endpoint
 * responses, for example to add parameters. At most one enabled
 * implementation may be loaded.
 */
public interface CustomTokenResponseComposer extends Lifecycle {


	/**
	 * Composes a custom token response.
	 *
	 * @param originalResponse The original token response, success or
	 *                         error. Must not be {@code null}.
	 * @param context          The token response context. Must not be
	 *                         {@code null}.
	 *
	 * @return The token response to return to the client.
	 */
	TokenResponse compose(final TokenResponse originalResponse, final TokenResponseContext context);
}
