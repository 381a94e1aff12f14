// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minidev.json.JSONObject;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jose.util.X509CertChainUtils;

/** JSON Web Key (RFC 7517): the common members. */
public abstract class JWK implements Serializable {

	private static final long serialVersionUID = 1L;

	private final KeyType kty;
	private final KeyUse use;
	private final Algorithm alg;
	private final String kid;
	private final Base64URL x5t256;
	private final List<Base64> x5c;
	private final transient KeyStore keyStore;

	protected JWK(final KeyType kty, final KeyUse use, final Algorithm alg, final String kid,
		      final Base64URL x5t256, final List<Base64> x5c, final KeyStore keyStore) {
		if (kty == null) throw new IllegalArgumentException("The key type \"kty\" must not be null");
		this.kty = kty;
		this.use = use;
		this.alg = alg;
		this.kid = kid;
		this.x5c = x5c == null ? null : Collections.unmodifiableList(new ArrayList<>(x5c));
		this.keyStore = keyStore;
		this.x5t256 = x5t256;
	}

	public KeyType getKeyType() { return kty; }
	public KeyUse getKeyUse() { return use; }
	public Algorithm getAlgorithm() { return alg; }
	public String getKeyID() { return kid; }
	/** The "x5t#S256" member, else computed from the first "x5c" certificate; null if neither. */
	public Base64URL getX509CertSHA256Thumbprint() {
		// When no "x5t#S256" member was given, this stub hashes the first "x5c" certificate and
		// returns that SHA-256 value, or null if that fails. The library's getter returns only the
		// stored member, so there a key with a chain but no thumbprint member gives null.
		if (x5t256 != null || x5c == null || x5c.isEmpty()) return x5t256;
		try {
			return Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(x5c.get(0).decode()));
		} catch (NoSuchAlgorithmException | IllegalArgumentException e) {
			return null;
		}
	}
	public List<Base64> getX509CertChain() { return x5c; }
	Base64URL explicitX5t() { return x5t256; }
	/** The key store holding the private key (e.g. PKCS#11), null if none. */
	public KeyStore getKeyStore() { return keyStore; }

	public abstract boolean isPrivate();

	public abstract JWK toPublicJWK();

	/** The members that make up the RFC 7638 thumbprint input. */
	public abstract LinkedHashMap<String, ?> getRequiredParams();

	/** The RFC 7638 SHA-256 thumbprint. */
	public Base64URL computeThumbprint() throws JOSEException {
		return computeThumbprint("SHA-256");
	}

	public Base64URL computeThumbprint(final String hashAlg) throws JOSEException {
		String json = JSONObject.toJSONString(new TreeMap<>(getRequiredParams()));
		try {
			return Base64URL.encode(MessageDigest.getInstance(hashAlg).digest(json.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new JOSEException("Unsupported hash algorithm: " + e.getMessage(), e);
		}
	}

	/** The JSON object form with the common members. */
	public Map<String, Object> toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("kty", kty.getValue());
		if (use != null) o.put("use", use.identifier());
		if (alg != null) o.put("alg", alg.getName());
		if (kid != null) o.put("kid", kid);
		if (x5t256 != null) o.put("x5t#S256", x5t256.toString());
		if (x5c != null) {
			List<String> l = new ArrayList<>();
			for (Base64 b : x5c) l.add(b.toString());
			o.put("x5c", l);
		}
		return o;
	}

	public String toJSONString() {
		return JSONObject.toJSONString(toJSONObject());
	}

	@Override
	public String toString() {
		return toJSONString();
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof JWK && toJSONObject().equals(((JWK) o).toJSONObject());
	}

	@Override
	public int hashCode() {
		return toJSONObject().hashCode();
	}

	public static JWK parse(final String s) throws ParseException {
		return parse(JSONObjectUtils.parse(s));
	}

	/** Parses a JWK of type RSA, EC, OKP or oct. */
	public static JWK parse(final Map<String, Object> o) throws ParseException {
		String kty = JSONObjectUtils.getString(o, "kty");
		if (kty == null) throw new ParseException("Missing key type \"kty\" parameter", 0);
		try {
			switch (kty) {
				case "RSA": return RSAKey.parse(o);
				case "EC": return ECKey.parse(o);
				case "OKP": return OctetKeyPair.parse(o);
				case "oct": return OctetSequenceKey.parse(o);
				default: throw new ParseException("Unsupported key type \"kty\" parameter: " + kty, 0);
			}
		} catch (IllegalArgumentException e) {
			throw new ParseException("Invalid JWK: " + e.getMessage(), 0);
		}
	}

	/** Common members of a JWK JSON object. */
	static final class Common {
		final KeyUse use;
		final Algorithm alg;
		final String kid;
		final Base64URL x5t256;
		final List<Base64> x5c;

		Common(final Map<String, Object> o) throws ParseException {
			use = KeyUse.parse(JSONObjectUtils.getString(o, "use"));
			String a = JSONObjectUtils.getString(o, "alg");
			alg = a == null ? null : new Algorithm(a);
			kid = JSONObjectUtils.getString(o, "kid");
			x5t256 = JSONObjectUtils.getBase64URL(o, "x5t#S256");
			String[] chain = JSONObjectUtils.getStringArray(o, "x5c");
			if (chain != null) {
				x5c = new ArrayList<>();
				for (String c : chain) x5c.add(new Base64(c));
				if (x5c.isEmpty()) throw new ParseException("The X.509 certificate chain \"x5c\" must not be empty", 0);
				X509CertChainUtils.parse(x5c);
			} else {
				x5c = null;
			}
		}
	}

	static Base64URL required(final Map<String, Object> o, final String name) throws ParseException {
		Base64URL v = JSONObjectUtils.getBase64URL(o, name);
		if (v == null) throw new ParseException("Missing \"" + name + "\" JWK parameter", 0);
		return v;
	}

	/** Common builder state. */
	@SuppressWarnings("unchecked")
	abstract static class BaseBuilder<B extends BaseBuilder<B>> {
		KeyUse use;
		Algorithm alg;
		String kid;
		Base64URL x5t256;
		List<Base64> x5c;
		KeyStore keyStore;

		public B keyUse(final KeyUse use) { this.use = use; return (B) this; }
		public B algorithm(final Algorithm alg) { this.alg = alg; return (B) this; }
		public B keyID(final String kid) { this.kid = kid; return (B) this; }
		public B x509CertSHA256Thumbprint(final Base64URL t) { this.x5t256 = t; return (B) this; }
		public B x509CertChain(final List<Base64> x5c) { this.x5c = x5c; return (B) this; }
		public B keyStore(final KeyStore keyStore) { this.keyStore = keyStore; return (B) this; }

		/** Copies the common members of the key, but the key store. */
		B commonMembers(final JWK k) {
			return keyUse(k.getKeyUse()).algorithm(k.getAlgorithm()).keyID(k.getKeyID()).x509CertSHA256Thumbprint(k.explicitX5t())
				.x509CertChain(k.getX509CertChain());
		}
	}
}
