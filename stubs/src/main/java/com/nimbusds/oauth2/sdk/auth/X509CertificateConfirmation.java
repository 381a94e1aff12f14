// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.auth;

import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import net.minidev.json.JSONObject;

import com.nimbusds.jose.util.Base64URL;

/** Certificate-bound token confirmation: cnf "x5t#S256" (RFC 8705 section 3.1). */
public final class X509CertificateConfirmation {

	private final Base64URL x5tS256;

	public X509CertificateConfirmation(final Base64URL x5tS256) { this.x5tS256 = Objects.requireNonNull(x5tS256); }

	public Base64URL getValue() { return x5tS256; }

	/** The confirmation with the SHA-256 thumbprint of the certificate's DER encoding. */
	public static X509CertificateConfirmation of(final X509Certificate cert) {
		try {
			return new X509CertificateConfirmation(Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
		} catch (CertificateEncodingException | java.security.NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("Couldn't compute the certificate thumbprint: " + e.getMessage(), e);
		}
	}

	/** The "cnf" claim object. */
	public JSONObject toJSONObject() {
		JSONObject cnf = new JSONObject();
		cnf.put("x5t#S256", x5tS256.toString());
		JSONObject o = new JSONObject();
		o.put("cnf", cnf);
		return o;
	}

	@Override
	public boolean equals(final Object o) { return o instanceof X509CertificateConfirmation && x5tS256.toString().equals(((X509CertificateConfirmation) o).x5tS256.toString()); }

	@Override
	public int hashCode() { return x5tS256.toString().hashCode(); }

	@Override
	public String toString() { return x5tS256.toString(); }
}
