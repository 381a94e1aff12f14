// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

/** JSON Web Encryption (JWE) header (RFC 7516 section 4). */
public final class JWEHeader extends Header {

	private static final long serialVersionUID = 1L;

	JWEHeader(final Map<String, Object> params, final Base64URL parsed) {
		super(params, parsed);
		if (!(params.get("enc") instanceof String)) throw new IllegalArgumentException("The \"enc\" header parameter must be a string");
	}

	@Override
	public JWEAlgorithm getAlgorithm() {
		return JWEAlgorithm.parse((String) params.get("alg"));
	}

	public EncryptionMethod getEncryptionMethod() {
		return EncryptionMethod.parse((String) params.get("enc"));
	}

	public String getKeyID() {
		Object v = params.get("kid");
		return v instanceof String ? (String) v : null;
	}

	/** The ephemeral public key ("epk"), null if absent. */
	public JWK getEphemeralPublicKey() throws ParseException {
		// The "epk" object is parsed only here, on each call, so a bad value surfaces as a
		// ParseException from this getter; the library parses it together with the header, so its
		// JWEHeader.parse fails instead and its getter throws nothing.
		Map<String, Object> o = JSONObjectUtils.getJSONObject(params, "epk");
		return o == null ? null : JWK.parse(o);
	}

	public Base64URL getAgreementPartyUInfo() {
		return b64(params.get("apu"));
	}

	public Base64URL getAgreementPartyVInfo() {
		return b64(params.get("apv"));
	}

	public Base64URL getIV() {
		return b64(params.get("iv"));
	}

	public Base64URL getAuthTag() {
		return b64(params.get("tag"));
	}

	/**
	 * Gives the raw "zip" value as a String, where the library returns a CompressionAlgorithm.
	 */
	public String getCompressionAlgorithm() {
		Object z = params.get("zip");
		return z == null ? null : z.toString();
	}

	private static Base64URL b64(final Object v) {
		return v instanceof String ? new Base64URL((String) v) : null;
	}

	static JWEHeader parse(final Map<String, Object> o, final Base64URL parsed) throws ParseException {
		String alg = JSONObjectUtils.getString(o, "alg");
		if (alg == null || Algorithm.NONE.getName().equals(alg)) throw new ParseException("Not a JWE header", 0);
		if (JSONObjectUtils.getString(o, "enc") == null) throw new ParseException("Missing \"enc\" in JWE header", 0);
		JSONObjectUtils.getString(o, "kid");
		return new JWEHeader(o, parsed);
	}

	public static JWEHeader parse(final Base64URL b64) throws ParseException {
		Header h = Header.parse(b64);
		if (!(h instanceof JWEHeader)) throw new ParseException("Not a JWE header", 0);
		return (JWEHeader) h;
	}

	/** Builder of JWE headers. */
	public static class Builder {

		private final Map<String, Object> params;

		public Builder(final JWEAlgorithm alg, final EncryptionMethod enc) {
			if (Algorithm.NONE.equals(alg)) throw new IllegalArgumentException("The JWE algorithm must not be none");
			params = newParams(alg);
			params.put("enc", enc.getName());
		}

		public Builder(final JWEHeader header) {
			params = new java.util.LinkedHashMap<>(header.params);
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

		public Builder ephemeralPublicKey(final JWK epk) {
			put(params, "epk", epk == null ? null : epk.toJSONObject());
			return this;
		}

		public Builder iv(final Base64URL iv) {
			put(params, "iv", iv == null ? null : iv.toString());
			return this;
		}

		public Builder authTag(final Base64URL tag) {
			put(params, "tag", tag == null ? null : tag.toString());
			return this;
		}

		public JWEHeader build() {
			return new JWEHeader(params, null);
		}
	}
}
