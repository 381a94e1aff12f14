// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.util.Base64URL;

/** Header of an unsecured JOSE object (alg "none"). */
public final class PlainHeader extends Header {

	private static final long serialVersionUID = 1L;

	PlainHeader(final Map<String, Object> params, final Base64URL parsed) {
		super(params, parsed);
	}

	public PlainHeader() {
		this(newParams(Algorithm.NONE), null);
	}

	@Override
	public Algorithm getAlgorithm() {
		return Algorithm.NONE;
	}

	static PlainHeader parse(final Map<String, Object> o, final Base64URL parsed) throws ParseException {
		if (!Algorithm.NONE.getName().equals(o.get("alg"))) throw new ParseException("The algorithm must be none", 0);
		return new PlainHeader(o, parsed);
	}

	public static PlainHeader parse(final Base64URL b64) throws ParseException {
		Header h = Header.parse(b64);
		if (!(h instanceof PlainHeader)) throw new ParseException("Not a plain header", 0);
		return (PlainHeader) h;
	}

	/** Builder of plain headers. */
	public static class Builder {

		private final Map<String, Object> params = newParams(Algorithm.NONE);

		public Builder() {}

		public Builder type(final JOSEObjectType typ) {
			put(params, "typ", typ == null ? null : typ.getType());
			return this;
		}

		public Builder contentType(final String cty) {
			put(params, "cty", cty);
			return this;
		}

		public PlainHeader build() {
			return new PlainHeader(params, null);
		}
	}
}
