// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

/** JSON Web Signature (JWS) header (RFC 7515 section 4). */
public final class JWSHeader extends Header {

	private static final long serialVersionUID = 1L;

	JWSHeader(final Map<String, Object> params, final Base64URL parsed) {
		super(params, parsed);
	}

	public JWSHeader(final JWSAlgorithm alg) {
		this(newParams(alg), null);
	}

	@Override
	public JWSAlgorithm getAlgorithm() {
		return JWSAlgorithm.parse((String) params.get("alg"));
	}

	public String getKeyID() {
		Object v = params.get("kid");
		return v instanceof String ? (String) v : null;
	}

	public List<Base64> getX509CertChain() {
		return toBase64List(params.get("x5c"));
	}

	public Base64URL getX509CertSHA256Thumbprint() {
		Object v = params.get("x5t#S256");
		return v instanceof String ? new Base64URL((String) v) : null;
	}

	/** The public "jwk" header parameter, null if absent or invalid. */
	public JWK getJWK() {
		try {
			// The jwk value is parsed only when read, and a bad one gives null; the library parses
			// it together with the header, so its JWSHeader.parse throws ParseException instead.
			Map<String, Object> o = JSONObjectUtils.getJSONObject(params, "jwk");
			return o == null ? null : JWK.parse(o);
		} catch (ParseException e) {
			return null;
		}
	}

	static List<Base64> toBase64List(final Object v) {
		if (!(v instanceof List)) return null;
		List<Base64> out = new ArrayList<>();
		for (Object o : (List<?>) v) if (o != null) out.add(new Base64(o.toString()));
		return out;
	}

	static List<String> toStringList(final List<Base64> l) {
		if (l == null) return null;
		List<String> out = new ArrayList<>();
		for (Base64 b : l) out.add(b.toString());
		return out;
	}

	static JWSHeader parse(final Map<String, Object> o, final Base64URL parsed) throws ParseException {
		String alg = JSONObjectUtils.getString(o, "alg");
		if (alg == null || Algorithm.NONE.getName().equals(alg)) throw new ParseException("Not a JWS header", 0);
		JSONObjectUtils.getString(o, "kid");
		JSONObjectUtils.getJSONArray(o, "x5c");
		return new JWSHeader(o, parsed);
	}

	public static JWSHeader parse(final Base64URL b64) throws ParseException {
		Header h = Header.parse(b64);
		if (!(h instanceof JWSHeader)) throw new ParseException("Not a JWS header", 0);
		return (JWSHeader) h;
	}

	/** Builder of JWS headers. */
	public static class Builder {

		private final Map<String, Object> params;

		public Builder(final JWSAlgorithm alg) {
			if (Algorithm.NONE.equals(alg)) throw new IllegalArgumentException("The JWS algorithm must not be none");
			params = newParams(alg);
		}

		public Builder type(final JOSEObjectType typ) {
			put(params, "typ", typ == null ? null : typ.getType());
			return this;
		}

		public Builder contentType(final String cty) {
			put(params, "cty", cty);
			return this;
		}

		public Builder keyID(final String kid) {
			put(params, "kid", kid);
			return this;
		}

		public Builder x509CertChain(final List<Base64> x5c) {
			put(params, "x5c", toStringList(x5c));
			return this;
		}

		public Builder x509CertSHA256Thumbprint(final Base64URL x5t256) {
			put(params, "x5t#S256", x5t256 == null ? null : x5t256.toString());
			return this;
		}

		public Builder jwk(final JWK jwk) {
			put(params, "jwk", jwk == null ? null : jwk.toPublicJWK().toJSONObject());
			return this;
		}

		public JWSHeader build() {
			return new JWSHeader(params, null);
		}
	}
}
