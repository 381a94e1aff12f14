// Part of the stand-in for the maker's JOSE library: what its EC and OKP JWK classes share (not called by this project).
package com.nimbusds.jose.jwk;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

/**
 * JSON Web Key on a named curve, with the public "x" and the optional
 * private "d" members: EC (RFC 7518 section 6.2) and OKP (RFC 8037).
 */
abstract class CurveBasedJWK extends JWK {

	private static final long serialVersionUID = 1L;

	final Curve crv;

	final Base64URL x, d;

	CurveBasedJWK(final KeyType kty, final BaseBuilder<?> b, final Curve crv, final Base64URL x, final Base64URL d) {
		super(kty, b.use, b.alg, b.kid, b.x5t256, b.x5c, b.keyStore);
		this.crv = crv;
		this.x = x;
		this.d = d;
	}

	public Curve getCurve() { return crv; }
	public Base64URL getX() { return x; }

	/** The "crv", "kty" and "x" members. */
	@Override
	public LinkedHashMap<String, String> getRequiredParams() {
		LinkedHashMap<String, String> m = new LinkedHashMap<>();
		m.put("crv", crv.getName());
		m.put("kty", getKeyType().getValue());
		m.put("x", x.toString());
		return m;
	}

	@Override
	public Map<String, Object> toJSONObject() {
		Map<String, Object> o = super.toJSONObject();
		o.put("crv", crv.getName());
		o.put("x", x.toString());
		if (d != null) o.put("d", d.toString());
		return o;
	}

	/** Checks the key type of the JSON object and returns its curve name. */
	static String parseCurveName(final Map<String, Object> o, final KeyType kty) throws ParseException {
		if (!kty.getValue().equals(o.get("kty"))) throw new ParseException("The key type \"kty\" must be " + kty.getValue(), 0);
		String crv = JSONObjectUtils.getString(o, "crv");
		if (crv == null) throw new ParseException("Missing " + kty.getValue() + " curve \"crv\"", 0);
		return crv;
	}
}
