// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose.jwk;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

/** Octet sequence (symmetric) JSON Web Key (RFC 7518 section 6.4). */
public final class OctetSequenceKey extends JWK {

	private static final long serialVersionUID = 1L;

	private final Base64URL k;

	private OctetSequenceKey(final Builder b) {
		super(KeyType.OCT, b.use, b.alg, b.kid, b.x5t256, b.x5c, b.keyStore);
		if (b.k == null || b.k.decode().length == 0) throw new IllegalArgumentException("The key value must not be null or empty");
		k = b.k;
	}

	public byte[] toByteArray() {
		return k.decode();
	}

	/** The key as a JCA secret key with algorithm "NONE". */
	public SecretKey toSecretKey() {
		return toSecretKey("NONE");
	}

	public SecretKey toSecretKey(final String jcaAlg) {
		return new SecretKeySpec(k.decode(), jcaAlg);
	}

	/** Always true: a symmetric key is secret. */
	@Override
	public boolean isPrivate() {
		return true;
	}

	/** Null: a symmetric key has no public part. */
	@Override
	public OctetSequenceKey toPublicJWK() {
		return null;
	}

	public int size() {
		return k.decode().length * 8;
	}

	@Override
	public LinkedHashMap<String, ?> getRequiredParams() {
		LinkedHashMap<String, String> m = new LinkedHashMap<>();
		m.put("k", k.toString());
		m.put("kty", getKeyType().getValue());
		return m;
	}

	@Override
	public Map<String, Object> toJSONObject() {
		Map<String, Object> o = super.toJSONObject();
		o.put("k", k.toString());
		return o;
	}

	public static OctetSequenceKey parse(final String s) throws ParseException {
		return parse(JSONObjectUtils.parse(s));
	}

	public static OctetSequenceKey parse(final Map<String, Object> o) throws ParseException {
		if (!KeyType.OCT.getValue().equals(o.get("kty"))) throw new ParseException("The key type \"kty\" must be oct", 0);
		Common c = new Common(o);
		return new Builder(required(o, "k")).keyUse(c.use).algorithm(c.alg).keyID(c.kid)
			.x509CertSHA256Thumbprint(c.x5t256).x509CertChain(c.x5c).build();
	}

	/** Builder of octet sequence JWKs. */
	public static class Builder extends BaseBuilder<Builder> {

		private final Base64URL k;

		public Builder(final Base64URL k) {
			this.k = k;
		}

		public Builder(final byte[] key) {
			this(Base64URL.encode(key));
		}

		public Builder(final SecretKey key) {
			this(key.getEncoded());
		}

		public OctetSequenceKey build() {
			return new OctetSequenceKey(this);
		}
	}
}
