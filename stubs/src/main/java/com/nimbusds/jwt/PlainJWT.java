// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jwt;

import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.PlainHeader;
import com.nimbusds.jose.util.Base64URL;

/** Unsecured (plain) JSON Web Token, alg "none" (RFC 7519 section 6). */
public class PlainJWT extends JOSEObject implements JWT {

	private static final long serialVersionUID = 1L;

	private final PlainHeader header;

	private JWTClaimsSet claimsSet;

	public PlainJWT(final PlainHeader header, final JWTClaimsSet claimsSet) {
		this.header = header;
		this.claimsSet = claimsSet;
		setPayload(new Payload(claimsSet.toJSONObject()));
	}

	public PlainJWT(final JWTClaimsSet claimsSet) {
		this(new PlainHeader(), claimsSet);
	}

	public PlainJWT(final Base64URL firstPart, final Base64URL secondPart) throws ParseException {
		header = PlainHeader.parse(firstPart);
		try {
			setPayload(new Payload(secondPart));
		} catch (IllegalArgumentException e) {
			throw new ParseException("Invalid payload encoding: " + e.getMessage(), 0);
		}
		setParsedParts(firstPart, secondPart, null);
	}

	@Override
	public PlainHeader getHeader() {
		return header;
	}

	@Override
	public JWTClaimsSet getJWTClaimsSet() throws ParseException {
		if (claimsSet != null) return claimsSet;
		Map<String, Object> json = getPayload().toJSONObject();
		if (json == null) throw new ParseException("Payload of unsecured JOSE object is not a valid JSON object", 0);
		claimsSet = JWTClaimsSet.parse(json);
		return claimsSet;
	}

	@Override
	public String serialize() {
		return header.toBase64URL() + "." + getPayload().toBase64URL() + ".";
	}

	public static PlainJWT parse(final String s) throws ParseException {
		Base64URL[] p = JOSEObject.split(s);
		if (p.length != 3) throw new ParseException("Unexpected number of Base64URL parts, must be three", 0);
		if (!p[2].toString().isEmpty()) throw new ParseException("Unexpected third Base64URL part in unsecured JWT", 0);
		return new PlainJWT(p[0], p[1]);
	}
}
