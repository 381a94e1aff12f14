package com.nimbusds.openid.connect.provider.tls;

import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * X.509 certificate - access token binding validator.
 */
public class ClientX509CertificateBindingValidator {
	
	
	/**
	 * Validates the X.509 certificate (mTLS client certificate) binding
	 * of an access token.
	 *
	 * @param tokenAuthz           The token authorisation. Must not be
	 *                             {@code null}.
	 * @param submittedCertCnf     The submitted X.509 certificate
	 *                             confirmation (SHA-256 hash of client
	 *                             certificate), {@code null} if not
	 *                             submitted.
	 * @param logger               The log4j logger. Must not be {@code
	 *                             null}.
	 *
	 * @return {@code true} if no X.509 certificate binding to check (token
	 *         is unbound) or the submitted value is valid, else
	 *         {@code false}.
	 */
	public static boolean isValid(final AccessTokenAuthorization tokenAuthz,
				      @Nullable final X509CertificateConfirmation submittedCertCnf,
				      final Logger logger) {

		// A null expected confirmation means the token carries no certificate binding, so any
		// submission (or none) passes.
		X509CertificateConfirmation expectedCertCnf = tokenAuthz.getClientCertificateConfirmation();

		if (expectedCertCnf == null) {
			// Token not bound
			return true;
		}

		// Check confirmation

		if (submittedCertCnf == null) {
			// A bound token presented without a client certificate always fails; the expected
			// thumbprint is logged to aid diagnosis.
			logger.info("[OP6910] No client X.509 certificate was received for certificate bound access token: expected_x5t#S256={}", expectedCertCnf.getValue());
			return false;
		}

		// Equality compares the SHA-256 thumbprints held by the two confirmations, so the same
		// certificate re-encoded still matches.
		if (expectedCertCnf.equals(submittedCertCnf)) {
			// Token is bound to same cert
			logger.debug("[OP6911] Client X.509 certificate x5t#S256 binding check passed");
			return true;
		} else {
			logger.info("[OP6912] Received client X.509 certificate doesn't match the expected for the bound access token: expected_x5t#S256={} received_x5t#S256={}", expectedCertCnf.getValue(), submittedCertCnf.getValue());
			return false;
		}
	}
}
