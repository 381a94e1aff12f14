// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jwt;

import java.text.ParseException;

import com.nimbusds.jose.Header;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.PlainHeader;
import com.nimbusds.jose.util.Base64URL;

/** Parses a compact JWT of any kind. */
public final class JWTParser {

	private JWTParser() {}

	public static JWT parse(final String s) throws ParseException {
		Base64URL[] p = JOSEObject.split(s);
		Header header = Header.parse(p[0]);
		if (header instanceof PlainHeader) return PlainJWT.parse(s);
		if (header instanceof JWEHeader) return EncryptedJWT.parse(s);
		return SignedJWT.parse(s);
	}
}
