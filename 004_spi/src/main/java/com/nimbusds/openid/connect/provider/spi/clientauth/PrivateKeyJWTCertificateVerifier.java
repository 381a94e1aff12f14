package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

import java.util.Optional;

/**
 * Service Provider Interface (SPI) for requiring and verifying an X.509
 * certificate with {@code private_key_jwt} client authentications. At
 * most one implementation may be present.
 */
public interface PrivateKeyJWTCertificateVerifier extends Lifecycle {


	/**
	 * Checks if the {@code private_key_jwt} client authentication
	 * requires a certificate.
	 *
	 * @param ctx The {@code private_key_jwt} context. Must not be
	 *            {@code null}.
	 *
	 * @return The certificate verification to apply, empty if no
	 *         certificate is required.
	 *
	 * @throws InvalidClientException To reject the client
	 *                                authentication.
	 */
	Optional<CertificateVerification> checkCertificateRequirement(final PrivateKeyJWTContext ctx)
		throws InvalidClientException;
}
