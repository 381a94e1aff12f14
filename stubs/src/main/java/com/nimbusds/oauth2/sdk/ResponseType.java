// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.util.*;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** OAuth 2.0 response type: a set of response type values with set equality. */
public class ResponseType extends LinkedHashSet<ResponseType.Value> {

	private static final long serialVersionUID = 1L;

	/** A response type value. */
	public static class Value extends Identifier {

		private static final long serialVersionUID = 1L;

		public static final Value CODE = new Value("code");

		public static final Value TOKEN = new Value("token");

		public Value(final String value) { super(value); }
	}

	static final Value ID_TOKEN_VALUE = new Value("id_token");

	public static final ResponseType CODE = new ResponseType(Value.CODE);
	public static final ResponseType TOKEN = new ResponseType(Value.TOKEN);
	public static final ResponseType IDTOKEN = new ResponseType(ID_TOKEN_VALUE);
	public static final ResponseType IDTOKEN_TOKEN = new ResponseType(ID_TOKEN_VALUE, Value.TOKEN);
	public static final ResponseType CODE_IDTOKEN = new ResponseType(Value.CODE, ID_TOKEN_VALUE);
	public static final ResponseType CODE_TOKEN = new ResponseType(Value.CODE, Value.TOKEN);
	public static final ResponseType CODE_IDTOKEN_TOKEN = new ResponseType(Value.CODE, ID_TOKEN_VALUE, Value.TOKEN);

	public ResponseType() { }

	public ResponseType(final Value... values) { addAll(Arrays.asList(values)); }

	public ResponseType(final String... values) { for (String v : values) add(new Value(v)); }

	/** Parses a space-separated response type. */
	public static ResponseType parse(final String s) throws ParseException {
		if (s == null || s.isBlank()) throw new ParseException("Null or empty response type string");
		ResponseType rt = new ResponseType();
		for (String t : s.trim().split("\\s+")) rt.add(new Value(t));
		return rt;
	}

	/** Plain code flow: response_type=code. */
	public boolean impliesCodeFlow() { return equals(CODE); }

	/** Hybrid flow: code plus token and / or id_token. */
	public boolean impliesHybridFlow() { return contains(Value.CODE) && (contains(Value.TOKEN) || contains(ID_TOKEN_VALUE)); }

	public List<String> toStringList() {
		List<String> out = new ArrayList<>();
		for (Value v : this) out.add(v.getValue());
		return out;
	}

	@Override
	public String toString() { return String.join(" ", toStringList()); }
}
