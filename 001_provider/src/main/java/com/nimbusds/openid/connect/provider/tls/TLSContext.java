package com.nimbusds.openid.connect.provider.tls;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.openid.connect.provider.ProviderLoggers;

import java.security.cert.X509Certificate;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client TLS context (TLS certificates) for use with mutual TLS. Immutable
 * class.
 */
@Immutable
public final class TLSContext {


	/**
	 * Empty context instance.
	 */
	public static TLSContext EMPTY = new TLSContext(null);


	/**
	 * Null when the request carried no client certificate.
	 */
	private final @Nullable X509CertificateConfirmation clientCertCnf;


	private TLSContext(final @Nullable X509CertificateConfirmation clientCertCnf) {

		this.clientCertCnf = clientCertCnf;
	}


	/**
	 * Obtains the client X.509 certificate confirmation.
	 *
	 * @return The client X.509 certificate confirmation, {@code null} if
	 *         not present.
	 */
	public X509CertificateConfirmation getClientX509CertificateConfirmation() {

		// May be null, so callers must check before use.
		return clientCertCnf;
	}


	/**
	 * Obtains the client TLS context (TLS certificates) from the specified
	 * HTTP request. If the request has no client X.509 certificate an
	 * empty context will be returned.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The client TLS context.
	 */
	public static TLSContext from(final HTTPRequest httpRequest) {

		final X509Certificate clientCert = httpRequest.getClientX509Certificate();

		// Without a client certificate there is nothing to confirm, so the returned context holds
		// no confirmation.
		if (clientCert == null) {
			return new TLSContext(null);
		}

		// The SHA-256 thumbprint of the client certificate, used as the x5t#S256 confirmation
		// value.
		Base64URL x5t = X509CertUtils.computeSHA256Thumbprint(clientCert);

		if (x5t == null) {
			ProviderLoggers.TOKEN_LOG.error("[OP0300] Couldn't compute client X.509 x5t#S256: {}",
				X509CertUtils.toPEMString(clientCert));
		}

		// When the thumbprint could not be computed, the confirmation is still created, with a
		// null x5t, so the context is not empty even though no thumbprint is available.
		return new TLSContext(new X509CertificateConfirmation(x5t));
	}
}
