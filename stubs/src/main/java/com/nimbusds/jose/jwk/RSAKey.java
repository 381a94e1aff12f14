// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

/** RSA JSON Web Key (RFC 7518 section 6.3). */
public final class RSAKey extends JWK {

	private static final long serialVersionUID = 1L;

	private final Base64URL n, e, d, p, q, dp, dq, qi;

	private final transient PrivateKey privateKey;

	private RSAKey(final Builder b) {
		super(KeyType.RSA, b.use, b.alg, b.kid, b.x5t256, b.x5c, b.keyStore);
		if (b.n == null || b.e == null) throw new IllegalArgumentException("The RSA modulus and exponent must not be null");
		n = b.n; e = b.e; d = b.d; p = b.p; q = b.q; dp = b.dp; dq = b.dq; qi = b.qi;
		privateKey = b.privateKey;
	}

	public Base64URL getModulus() { return n; }
	public Base64URL getPublicExponent() { return e; }
	public Base64URL getPrivateExponent() { return d; }

	@Override
	public boolean isPrivate() {
		return d != null || privateKey != null;
	}

	public int size() {
		// Counts the significant bits of the modulus, so a 256-byte modulus whose top bit is clear
		// gives 2047. The library multiplies the decoded byte count by eight and gives 2048.
		return n.decodeToBigInteger().bitLength();
	}

	public RSAPublicKey toRSAPublicKey() throws JOSEException {
		try {
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(n.decodeToBigInteger(), e.decodeToBigInteger()));
		} catch (Exception ex) {
			throw new JOSEException("Invalid RSA public key: " + ex.getMessage(), ex);
		}
	}

	/** The private key from the JWK members, null if the JWK has none. */
	public RSAPrivateKey toRSAPrivateKey() throws JOSEException {
		// With no "d", this stub returns a held key that is an RSAPrivateKey. The library returns
		// null whenever "d" is absent and leaves such keys to toPrivateKey.
		if (d == null) return privateKey instanceof RSAPrivateKey ? (RSAPrivateKey) privateKey : null;
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			BigInteger mod = n.decodeToBigInteger();
			if (p != null && q != null && dp != null && dq != null && qi != null) {
				return (RSAPrivateKey) kf.generatePrivate(new RSAPrivateCrtKeySpec(mod, e.decodeToBigInteger(),
					d.decodeToBigInteger(), p.decodeToBigInteger(), q.decodeToBigInteger(),
					dp.decodeToBigInteger(), dq.decodeToBigInteger(), qi.decodeToBigInteger()));
			}
			return (RSAPrivateKey) kf.generatePrivate(new RSAPrivateKeySpec(mod, d.decodeToBigInteger()));
		} catch (Exception ex) {
			throw new JOSEException("Invalid RSA private key: " + ex.getMessage(), ex);
		}
	}

	/** The private key, possibly an opaque one (e.g. PKCS#11); null if none. */
	public PrivateKey toPrivateKey() throws JOSEException {
		PrivateKey k = toRSAPrivateKey();
		return k != null ? k : privateKey;
	}

	@Override
	public RSAKey toPublicJWK() {
		return new Builder(n, e).keyUse(getKeyUse()).algorithm(getAlgorithm()).keyID(getKeyID())
			.x509CertSHA256Thumbprint(explicitX5t()).x509CertChain(getX509CertChain()).build();
	}

	@Override
	public LinkedHashMap<String, ?> getRequiredParams() {
		LinkedHashMap<String, String> m = new LinkedHashMap<>();
		m.put("e", e.toString());
		m.put("kty", getKeyType().getValue());
		m.put("n", n.toString());
		return m;
	}

	@Override
	public Map<String, Object> toJSONObject() {
		Map<String, Object> o = super.toJSONObject();
		o.put("n", n.toString());
		o.put("e", e.toString());
		String[] names = {"d", "p", "q", "dp", "dq", "qi"};
		Base64URL[] vals = {d, p, q, dp, dq, qi};
		for (int i = 0; i < names.length; i++) if (vals[i] != null) o.put(names[i], vals[i].toString());
		return o;
	}

	public static RSAKey parse(final String s) throws ParseException {
		return parse(JSONObjectUtils.parse(s));
	}

	public static RSAKey parse(final Map<String, Object> o) throws ParseException {
		if (!KeyType.RSA.getValue().equals(o.get("kty"))) throw new ParseException("The key type \"kty\" must be RSA", 0);
		Common c = new Common(o);
		Builder b = new Builder(required(o, "n"), required(o, "e"));
		b.d = JSONObjectUtils.getBase64URL(o, "d");
		b.p = JSONObjectUtils.getBase64URL(o, "p");
		b.q = JSONObjectUtils.getBase64URL(o, "q");
		b.dp = JSONObjectUtils.getBase64URL(o, "dp");
		b.dq = JSONObjectUtils.getBase64URL(o, "dq");
		b.qi = JSONObjectUtils.getBase64URL(o, "qi");
		return b.keyUse(c.use).algorithm(c.alg).keyID(c.kid).x509CertSHA256Thumbprint(c.x5t256).x509CertChain(c.x5c).build();
	}

	/** Builder of RSA JWKs. */
	public static class Builder extends BaseBuilder<Builder> {

		private final Base64URL n, e;
		private Base64URL d, p, q, dp, dq, qi;
		private PrivateKey privateKey;

		public Builder(final Base64URL n, final Base64URL e) {
			this.n = n;
			this.e = e;
		}

		public Builder(final RSAPublicKey pub) {
			this(Base64URL.encode(pub.getModulus()), Base64URL.encode(pub.getPublicExponent()));
		}

		public Builder(final RSAKey k) {
			this(k.n, k.e);
			d = k.d; p = k.p; q = k.q; dp = k.dp; dq = k.dq; qi = k.qi;
			privateKey = k.privateKey;
			keyUse(k.getKeyUse()).algorithm(k.getAlgorithm()).keyID(k.getKeyID()).x509CertSHA256Thumbprint(k.explicitX5t())
				.x509CertChain(k.getX509CertChain()).keyStore(k.getKeyStore());
		}

		public Builder privateKey(final RSAPrivateKey priv) {
			d = Base64URL.encode(priv.getPrivateExponent());
			if (priv instanceof RSAPrivateCrtKey) {
				RSAPrivateCrtKey c = (RSAPrivateCrtKey) priv;
				p = Base64URL.encode(c.getPrimeP());
				q = Base64URL.encode(c.getPrimeQ());
				dp = Base64URL.encode(c.getPrimeExponentP());
				dq = Base64URL.encode(c.getPrimeExponentQ());
				qi = Base64URL.encode(c.getCrtCoefficient());
			}
			return this;
		}

		/** Sets the private key; a non-exportable one (e.g. PKCS#11) is kept as is. */
		public Builder privateKey(final PrivateKey priv) {
			if (priv instanceof RSAPrivateKey && ((RSAPrivateKey) priv).getPrivateExponent() != null && priv.getEncoded() != null)
				return privateKey((RSAPrivateKey) priv);
			// Stores the key without checking its algorithm, unlike the library, which throws
			// IllegalArgumentException for a key whose algorithm is not RSA.
			privateKey = priv;
			return this;
		}

		public RSAKey build() {
			return new RSAKey(this);
		}
	}
}
