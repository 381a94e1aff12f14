// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

/** Octet key pair JSON Web Key, e.g. Ed25519 (RFC 8037). */
public final class OctetKeyPair extends JWK {

	private static final long serialVersionUID = 1L;

	private final Curve crv;

	private final Base64URL x, d;

	private OctetKeyPair(final Builder b) {
		super(KeyType.OKP, b.use, b.alg, b.kid, b.x5t256, b.x5c, b.keyStore);
		if (b.crv == null || b.x == null) throw new IllegalArgumentException("The OKP curve and public key must not be null");
		crv = b.crv; x = b.x; d = b.d;
		int len = Curve.Ed25519.equals(crv) ? 32 : Curve.Ed448.equals(crv) ? 57 : -1;
		if (len < 0) throw new IllegalArgumentException("Unsupported OKP curve: " + crv);
		if (x.decode().length != len || (d != null && d.decode().length != len))
			throw new IllegalArgumentException("Invalid OKP key length for curve " + crv);
	}

	public Curve getCurve() { return crv; }
	public Base64URL getX() { return x; }

	public byte[] getDecodedX() { return x.decode(); }
	public byte[] getDecodedD() { return d == null ? null : d.decode(); }

	@Override
	public boolean isPrivate() {
		return d != null;
	}

	@Override
	public OctetKeyPair toPublicJWK() {
		return new Builder(crv, x).keyUse(getKeyUse()).algorithm(getAlgorithm()).keyID(getKeyID())
			.x509CertSHA256Thumbprint(explicitX5t()).x509CertChain(getX509CertChain()).build();
	}

	@Override
	public LinkedHashMap<String, ?> getRequiredParams() {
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

	public static OctetKeyPair parse(final String s) throws ParseException {
		return parse(JSONObjectUtils.parse(s));
	}

	public static OctetKeyPair parse(final Map<String, Object> o) throws ParseException {
		if (!KeyType.OKP.getValue().equals(o.get("kty"))) throw new ParseException("The key type \"kty\" must be OKP", 0);
		String crv = JSONObjectUtils.getString(o, "crv");
		if (crv == null) throw new ParseException("Missing OKP curve \"crv\"", 0);
		Common c = new Common(o);
		return new Builder(Curve.parse(crv), required(o, "x")).d(JSONObjectUtils.getBase64URL(o, "d"))
			.keyUse(c.use).algorithm(c.alg).keyID(c.kid).x509CertSHA256Thumbprint(c.x5t256).x509CertChain(c.x5c).build();
	}

	/** Builder of octet key pair JWKs. */
	public static class Builder extends BaseBuilder<Builder> {

		private final Curve crv;
		private final Base64URL x;
		private Base64URL d;

		public Builder(final Curve crv, final Base64URL x) {
			this.crv = crv;
			this.x = x;
		}

		public Builder(final OctetKeyPair k) {
			this(k.crv, k.x);
			d = k.d;
			keyUse(k.getKeyUse()).algorithm(k.getAlgorithm()).keyID(k.getKeyID()).x509CertSHA256Thumbprint(k.explicitX5t())
				.x509CertChain(k.getX509CertChain()).keyStore(k.getKeyStore());
		}

		public Builder d(final Base64URL d) {
			this.d = d;
			return this;
		}

		public OctetKeyPair build() {
			return new OctetKeyPair(this);
		}
	}
}
