// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

/** Elliptic curve JSON Web Key (RFC 7518 section 6.2). */
public final class ECKey extends CurveBasedJWK {

	private static final long serialVersionUID = 1L;

	private final Base64URL y;

	private final transient PrivateKey privateKey;

	private ECKey(final Builder b) {
		super(KeyType.EC, b, b.crv, b.x, b.d);
		if (b.crv == null || b.x == null || b.y == null) throw new IllegalArgumentException("The EC curve and coordinates must not be null");
		y = b.y;
		privateKey = b.privateKey;
		ECParameterSpec spec = crv.toECParameterSpec();
		if (spec == null) throw new IllegalArgumentException("Unsupported EC curve: " + crv);
		if (!isPointOnCurve(x.decodeToBigInteger(), y.decodeToBigInteger(), spec))
			throw new IllegalArgumentException("Invalid EC JWK: The x and y coordinates are not on the " + crv + " curve");
	}

	/** Checks y^2 = x^3 + ax + b (mod p). */
	public static boolean isPointOnCurve(final BigInteger px, final BigInteger py, final ECParameterSpec spec) {
		BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
		if (px.signum() < 0 || py.signum() < 0 || px.compareTo(p) >= 0 || py.compareTo(p) >= 0) return false;
		BigInteger left = py.modPow(BigInteger.TWO, p);
		BigInteger right = px.pow(3).add(spec.getCurve().getA().multiply(px)).add(spec.getCurve().getB()).mod(p);
		return left.equals(right);
	}

	@Override
	public boolean isPrivate() {
		return d != null || privateKey != null;
	}

	private KeyFactory keyFactory() throws Exception {
		return Curve.SECP256K1.equals(crv) ? KeyFactory.getInstance("EC", BouncyCastleProviderSingleton.getInstance()) : KeyFactory.getInstance("EC");
	}

	public ECPublicKey toECPublicKey() throws JOSEException {
		try {
			ECPoint w = new ECPoint(x.decodeToBigInteger(), y.decodeToBigInteger());
			return (ECPublicKey) keyFactory().generatePublic(new ECPublicKeySpec(w, crv.toECParameterSpec()));
		} catch (Exception ex) {
			throw new JOSEException("Invalid EC public key: " + ex.getMessage(), ex);
		}
	}

	/** The private key from the JWK members, null if the JWK has none. */
	public ECPrivateKey toECPrivateKey() throws JOSEException {
		// When "d" is absent, this stub returns a held ECPrivateKey. The library's ECKey returns
		// null here, and only toPrivateKey hands back the held key.
		if (d == null) return privateKey instanceof ECPrivateKey ? (ECPrivateKey) privateKey : null;
		try {
			return (ECPrivateKey) keyFactory().generatePrivate(new ECPrivateKeySpec(d.decodeToBigInteger(), crv.toECParameterSpec()));
		} catch (Exception ex) {
			throw new JOSEException("Invalid EC private key: " + ex.getMessage(), ex);
		}
	}

	/** The private key, possibly an opaque one (e.g. PKCS#11); null if none. */
	public PrivateKey toPrivateKey() throws JOSEException {
		PrivateKey k = toECPrivateKey();
		return k != null ? k : privateKey;
	}

	@Override
	public ECKey toPublicJWK() {
		return new Builder(crv, x, y).commonMembers(this).build();
	}

	@Override
	public LinkedHashMap<String, String> getRequiredParams() {
		LinkedHashMap<String, String> m = super.getRequiredParams();
		m.put("y", y.toString());
		return m;
	}

	@Override
	public Map<String, Object> toJSONObject() {
		Map<String, Object> o = super.toJSONObject();
		o.put("y", y.toString());
		return o;
	}

	public static ECKey parse(final String s) throws ParseException {
		return parse(JSONObjectUtils.parse(s));
	}

	public static ECKey parse(final Map<String, Object> o) throws ParseException {
		String crv = parseCurveName(o, KeyType.EC);
		Common c = new Common(o);
		Builder b = new Builder(Curve.parse(crv), required(o, "x"), required(o, "y"));
		b.d = JSONObjectUtils.getBase64URL(o, "d");
		return b.keyUse(c.use).algorithm(c.alg).keyID(c.kid).x509CertSHA256Thumbprint(c.x5t256).x509CertChain(c.x5c).build();
	}

	/** Encodes a coordinate or private value with the curve's full field length (RFC 7518 section 6.2.1.2). */
	static Base64URL encodeCoordinate(final int fieldSize, final BigInteger v) {
		byte[] raw = v.toByteArray();
		int len = (fieldSize + 7) / 8;
		byte[] out = new byte[len];
		int copy = Math.min(raw.length, len);
		System.arraycopy(raw, raw.length - copy, out, len - copy, copy);
		return Base64URL.encode(out);
	}

	/** Builder of EC JWKs. */
	public static class Builder extends BaseBuilder<Builder> {

		private final Curve crv;
		private final Base64URL x, y;
		private Base64URL d;
		private PrivateKey privateKey;

		public Builder(final Curve crv, final Base64URL x, final Base64URL y) {
			this.crv = crv;
			this.x = x;
			this.y = y;
		}

		public Builder(final Curve crv, final ECPublicKey pub) {
			this(crv, encodeCoordinate(pub.getParams().getCurve().getField().getFieldSize(), pub.getW().getAffineX()),
				encodeCoordinate(pub.getParams().getCurve().getField().getFieldSize(), pub.getW().getAffineY()));
		}

		public Builder(final ECKey k) {
			this(k.crv, k.x, k.y);
			d = k.d;
			privateKey = k.privateKey;
			commonMembers(k).keyStore(k.getKeyStore());
		}

		public Builder d(final Base64URL d) {
			this.d = d;
			return this;
		}

		public Builder privateKey(final ECPrivateKey priv) {
			if (priv.getS() == null) {
				privateKey = priv;
			} else {
				d = encodeCoordinate(priv.getParams().getCurve().getField().getFieldSize(), priv.getS());
			}
			return this;
		}

		/** Sets the private key; a non-exportable one (e.g. PKCS#11) is kept as is. */
		public Builder privateKey(final PrivateKey priv) {
			// This stub keeps a key of any algorithm as the opaque private key. The library's
			// builder throws IllegalArgumentException when a key that is not an ECPrivateKey does
			// not report the "EC" algorithm.
			if (priv instanceof ECPrivateKey && priv.getEncoded() != null) return privateKey((ECPrivateKey) priv);
			privateKey = priv;
			return this;
		}

		public ECKey build() {
			return new ECKey(this);
		}
	}
}
