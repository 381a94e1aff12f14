// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jwt;

import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.util.Base64URL;

/** Encrypted JSON Web Token (JWE with a claims set payload). */
public class EncryptedJWT extends JWEObject implements JWT {

	private static final long serialVersionUID = 1L;

	private JWTClaimsSet claimsSet;

	public EncryptedJWT(final JWEHeader header, final JWTClaimsSet claimsSet) {
		super(header, new Payload(claimsSet.toJSONObject()));
		this.claimsSet = claimsSet;
	}

	public EncryptedJWT(final Base64URL firstPart, final Base64URL secondPart, final Base64URL thirdPart,
			    final Base64URL fourthPart, final Base64URL fifthPart) throws ParseException {
		super(firstPart, secondPart, thirdPart, fourthPart, fifthPart);
	}

	/** The claims set, null while still encrypted. */
	@Override
	public JWTClaimsSet getJWTClaimsSet() throws ParseException {
		if (claimsSet != null) return claimsSet;
		if (getPayload() == null) return null;
		Map<String, Object> json = getPayload().toJSONObject();
		if (json == null) throw new ParseException("Payload of JWE object is not a valid JSON object", 0);
		claimsSet = JWTClaimsSet.parse(json);
		return claimsSet;
	}

	public static EncryptedJWT parse(final String s) throws ParseException {
		Base64URL[] p = JOSEObject.split(s);
		if (p.length != 5) throw new ParseException("Unexpected number of Base64URL parts, must be five", 0);
		return new EncryptedJWT(p[0], p[1], p[2], p[3], p[4]);
	}
}
