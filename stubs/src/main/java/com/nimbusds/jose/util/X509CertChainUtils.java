// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/** Parses X.509 certificate chains given as Base64 DER values ("x5c", RFC 7517 section 4.7). */
public final class X509CertChainUtils {

	private X509CertChainUtils() {}

	public static List<X509Certificate> parse(final List<Base64> chain) throws ParseException {
		if (chain == null) return null;
		List<X509Certificate> out = new ArrayList<>();
		for (int i = 0; i < chain.size(); i++) {
			if (chain.get(i) == null) throw new ParseException("The X.509 certificate at position " + i + " must not be null", 0);
			try {
				out.add(X509CertUtils.parseWithException(chain.get(i).decode()));
			} catch (CertificateException | IllegalArgumentException e) {
				throw new ParseException("Invalid X.509 certificate at position " + i + ": " + e.getMessage(), 0);
			}
		}
		return out;
	}

}
