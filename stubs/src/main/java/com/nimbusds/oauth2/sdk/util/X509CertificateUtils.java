// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.util;

import java.security.cert.X509Certificate;

/** X.509 certificate utilities. */
public final class X509CertificateUtils {

	private X509CertificateUtils() { }

	/** True if the certificate is self-issued (RFC 5280: issuer DN = subject DN). */
	public static boolean isSelfIssued(final X509Certificate cert) { return hasMatchingIssuerAndSubject(cert); }

	/** True if the issuer and subject DNs match. */
	public static boolean hasMatchingIssuerAndSubject(final X509Certificate cert) {
		return cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
	}
}
