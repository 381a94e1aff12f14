// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jwt;

import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.util.Base64URL;

/** Signed JSON Web Token (JWS with a claims set payload). */
public class SignedJWT extends JWSObject implements JWT {

	private static final long serialVersionUID = 1L;

	private JWTClaimsSet claimsSet;

	public SignedJWT(final JWSHeader header, final JWTClaimsSet claimsSet) {
		super(header, new Payload(claimsSet.toJSONObject()));
		this.claimsSet = claimsSet;
	}

	public SignedJWT(final Base64URL firstPart, final Base64URL secondPart, final Base64URL thirdPart) throws ParseException {
		super(firstPart, secondPart, thirdPart);
	}

	@Override
	public JWTClaimsSet getJWTClaimsSet() throws ParseException {
		if (claimsSet != null) return claimsSet;
		Map<String, Object> json = getPayload().toJSONObject();
		if (json == null) throw new ParseException("Payload of JWS object is not a valid JSON object", 0);
		claimsSet = JWTClaimsSet.parse(json);
		return claimsSet;
	}

	public static SignedJWT parse(final String s) throws ParseException {
		Base64URL[] p = JOSEObject.split(s);
		if (p.length != 3) throw new ParseException("Unexpected number of Base64URL parts, must be three", 0);
		return new SignedJWT(p[0], p[1], p[2]);
	}
}
