// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.util;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** X.509 certificate parsing (DER and PEM), PEM output and SHA-256 thumbprints. */
public final class X509CertUtils {

	public static final String PEM_BEGIN_MARKER = "-----BEGIN CERTIFICATE-----";

	public static final String PEM_END_MARKER = "-----END CERTIFICATE-----";

	private X509CertUtils() {}

	public static X509Certificate parseWithException(final byte[] der) throws CertificateException {
		if (der == null || der.length == 0) throw new CertificateException("Empty certificate");
		Certificate c = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		if (!(c instanceof X509Certificate)) throw new CertificateException("Not an X.509 certificate: " + c.getType());
		return (X509Certificate) c;
	}

	/** Parses a PEM-encoded certificate (whitespace, including that of headers pasted into one line, tolerated), null on error. */
	public static X509Certificate parse(final String pem) {
		try {
			return parseWithException(pem);
		} catch (CertificateException e) {
			return null;
		}
	}

	public static X509Certificate parseWithException(final String pem) throws CertificateException {
		if (pem == null || pem.trim().isEmpty()) throw new CertificateException("Empty PEM string");
		int begin = pem.indexOf(PEM_BEGIN_MARKER);
		int end = pem.indexOf(PEM_END_MARKER);
		if (begin < 0 || end < begin) throw new CertificateException("PEM begin / end marker not found");
		String b64 = pem.substring(begin + PEM_BEGIN_MARKER.length(), end).replaceAll("\\s", "");
		byte[] der;
		try {
			der = java.util.Base64.getDecoder().decode(b64);
		} catch (IllegalArgumentException e) {
			throw new CertificateException("Invalid PEM Base64: " + e.getMessage(), e);
		}
		return parseWithException(der);
	}

	public static String toPEMString(final X509Certificate cert) {
		try {
			String b64 = java.util.Base64.getEncoder().encodeToString(cert.getEncoded());
			return PEM_BEGIN_MARKER + "\n" + b64 + "\n" + PEM_END_MARKER;
		} catch (CertificateEncodingException e) {
			return null;
		}
	}

	/** The SHA-256 thumbprint of the DER encoding, null on error. */
	public static Base64URL computeSHA256Thumbprint(final X509Certificate cert) {
		try {
			return Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
		} catch (Exception e) {
			return null;
		}
	}
}
