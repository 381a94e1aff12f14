// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jwt;

import java.io.Serializable;
import java.text.ParseException;

import com.nimbusds.jose.Header;

/** JSON Web Token (RFC 7519): signed, encrypted or unsecured. */
public interface JWT extends Serializable {

	Header getHeader();

	JWTClaimsSet getJWTClaimsSet() throws ParseException;

	/** The original compact string if parsed, else null. */
	String getParsedString();

	String serialize();
}
