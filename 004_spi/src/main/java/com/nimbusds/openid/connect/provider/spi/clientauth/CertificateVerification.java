package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Verification of the X.509 certificate of a {@code private_key_jwt}
 * client assertion.
 */
public interface CertificateVerification {


	/**
	 * Verifies the specified certificate chain.
	 *
	 * @param x5c       The certificate chain, the client certificate
	 *                  first. Must not be {@code null}.
	 * @param locations Supplies the locations where the certificate was
	 *                  found. Must not be {@code null}.
	 *
	 * @throws InvalidClientException If the verification failed.
	 */
	void verify(final List<X509Certificate> x5c,
		    final Supplier<Set<CertificateLocation>> locations)
		throws InvalidClientException;
}
