// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk;

import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

/** Octet key pair JSON Web Key, e.g. Ed25519 (RFC 8037). */
public final class OctetKeyPair extends CurveBasedJWK {

	private static final long serialVersionUID = 1L;

	private OctetKeyPair(final Builder b) {
		super(KeyType.OKP, b, b.crv, b.x, b.d);
		if (b.crv == null || b.x == null) throw new IllegalArgumentException("The OKP curve and public key must not be null");
		// Only Ed25519 with 32-byte keys and Ed448 with 57-byte keys pass. An X25519 or X448 key
		// throws IllegalArgumentException here, unlike the library, which accepts those curves
		// too.
		int len = Curve.Ed25519.equals(crv) ? 32 : Curve.Ed448.equals(crv) ? 57 : -1;
		if (len < 0) throw new IllegalArgumentException("Unsupported OKP curve: " + crv);
		if (x.decode().length != len || (d != null && d.decode().length != len))
			throw new IllegalArgumentException("Invalid OKP key length for curve " + crv);
	}

	public byte[] getDecodedX() { return x.decode(); }
	public byte[] getDecodedD() { return d == null ? null : d.decode(); }

	@Override
	public boolean isPrivate() {
		return d != null;
	}

	@Override
	public OctetKeyPair toPublicJWK() {
		return new Builder(crv, x).commonMembers(this).build();
	}

	public static OctetKeyPair parse(final String s) throws ParseException {
		return parse(JSONObjectUtils.parse(s));
	}

	public static OctetKeyPair parse(final Map<String, Object> o) throws ParseException {
		String crv = parseCurveName(o, KeyType.OKP);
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
			commonMembers(k).keyStore(k.getKeyStore());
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
