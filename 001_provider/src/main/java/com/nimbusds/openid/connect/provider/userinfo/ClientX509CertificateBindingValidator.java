package com.nimbusds.openid.connect.provider.userinfo;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Validates client X.509 certificate binding for the UserInfo endpoint.
 */
class ClientX509CertificateBindingValidator {
	
	
	/**
	 * Checks if the client X.509 certificate confirmation in the token
	 * claims matches that received during mTLS.
	 *
	 * @param tokenClaims         The token claims set. Must not be
	 *                            {@code null}.
	 * @param submittedCertCnf    The submitted client X.509
	 *                            certificate (via mTLS), {@code null}
	 *                            if none.
	 *
	 * @return {@code true} if the check passed, {@code false} if one of
	 *         the above is missing or doesn't match the expected.
	 *         If the token has no certificate bound to it true is
	 *         returned.
	 */
	static boolean isValid(final JWTClaimsSet tokenClaims, @Nullable final X509CertificateConfirmation submittedCertCnf) {
		
		// A token without a certificate confirmation passes, whether or not a certificate was
		// submitted.
		X509CertificateConfirmation expectedCertCnf = X509CertificateConfirmation.parse(tokenClaims);
		
		if (expectedCertCnf == null) {
			// Ignore - no bound cert
			return true;
		}
		
		// A bound token presented without an mTLS client certificate always fails.
		if (submittedCertCnf == null) {
			ProviderLoggers.USERINFO_LOG.info("[OP7311] No client X.509 certificate was received for certificate bound access token: expected_x5t#S256={}", expectedCertCnf.getValue());
			return false;
		}
		
		// Compare cnf values from token and client cert
		if (expectedCertCnf.equals(submittedCertCnf)) {
			ProviderLoggers.USERINFO_LOG.debug("[OP7312] Client X.509 certificate x5t#S256 binding check passed");
			return true;
		} else {
			// Both thumbprints are logged so a mismatch can be traced to the certificate actually
			// presented.
			ProviderLoggers.USERINFO_LOG.info("[OP7313] Received client X.509 certificate doesn't match the expected for the bound access token: expected_x5t#S256={} received_x5t#S256={}", expectedCertCnf.getValue(), submittedCertCnf.getValue());
			return false;
		}
	}
}
