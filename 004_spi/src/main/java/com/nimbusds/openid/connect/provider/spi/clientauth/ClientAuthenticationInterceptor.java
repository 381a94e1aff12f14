package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service Provider Interface (SPI) for intercepting successful and failed
 * client authentications, for example for audit or to reject a client.
 * Implementations are loaded with {@link java.util.ServiceLoader};
 * several may be present.
 */
public interface ClientAuthenticationInterceptor extends Lifecycle {


	/**
	 * Intercepts a successful client authentication. The default
	 * implementation does nothing.
	 *
	 * @param clientAuth The client authentication. Must not be
	 *                   {@code null}.
	 * @param ctx        The client authentication context. Must not be
	 *                   {@code null}.
	 *
	 * @throws InvalidClientException To reject the client
	 *                                authentication.
	 */
	default void interceptSuccess(final ClientAuthentication clientAuth,
				      final ClientAuthenticationContext ctx)
		throws InvalidClientException {
	}


	/**
	 * Intercepts a failed client authentication. The default
	 * implementation does nothing.
	 *
	 * @param clientAuth The client authentication. Must not be
	 *                   {@code null}.
	 * @param exception  The exception of the failed authentication. Must
	 *                   not be {@code null}.
	 * @param ctx        The client authentication context. Must not be
	 *                   {@code null}.
	 *
	 * @throws InvalidClientException To replace the original exception.
	 */
	default void interceptError(final ClientAuthentication clientAuth,
				    final InvalidClientException exception,
				    final ClientAuthenticationContext ctx)
		throws InvalidClientException {
	}
}
