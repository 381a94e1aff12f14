// Stand-in for the maker's common utilities library class of this name (only the members this project calls).
package com.nimbusds.common.contenttype;


import java.text.ParseException;
import java.util.*;


/**
 * Content (media) type per RFC 2045 / RFC 9110 section 8.3.1, with optional
 * parameters.
 */
public final class ContentType {


	/**
	 * Content type parameter.
	 */
	public static final class Parameter {

		public static final Parameter CHARSET_UTF_8 = new Parameter("charset", "UTF-8");

		private final String name;

		private final String value;


		public Parameter(final String name, final String value) {
			this.name = Objects.requireNonNull(name);
			this.value = Objects.requireNonNull(value);
		}


		@Override
		public String toString() {
			return name + "=" + value;
		}


		@Override
		public boolean equals(final Object o) {
			return o instanceof Parameter && name.equalsIgnoreCase(((Parameter)o).name) && value.equalsIgnoreCase(((Parameter)o).value);
		}


		@Override
		public int hashCode() {
			return Objects.hash(name.toLowerCase(Locale.ROOT), value.toLowerCase(Locale.ROOT));
		}
	}


	public static final ContentType APPLICATION_JSON = new ContentType("application", "json", Parameter.CHARSET_UTF_8);

	public static final ContentType APPLICATION_JOSE = new ContentType("application", "jose", Parameter.CHARSET_UTF_8);


	private final String baseType;

	private final String subType;

	private final List<Parameter> params;


	public ContentType(final String baseType, final String subType, final Parameter ... params) {
		if (baseType == null || baseType.trim().isEmpty() || subType == null || subType.trim().isEmpty()) {
			throw new IllegalArgumentException("The base type and sub type must not be blank");
		}
		this.baseType = baseType.trim();
		this.subType = subType.trim();
		this.params = params == null ? List.of() : List.of(params);
	}


	/**
	 * Returns the type without parameters, e.g. {@code application/json}.
	 */
	public String getType() {
		return baseType + "/" + subType;
	}


	/**
	 * Checks if the base and sub types match, ignoring case and
	 * parameters.
	 */
	public boolean matches(final ContentType other) {
		return other != null && baseType.equalsIgnoreCase(other.baseType) && subType.equalsIgnoreCase(other.subType);
	}


	/**
	 * Parses a content type, e.g. {@code application/json; charset=UTF-8}.
	 *
	 * @throws ParseException If the string is not a valid content type.
	 */
	public static ContentType parse(final String s)
		throws ParseException {

		if (s == null || s.trim().isEmpty()) {
			throw new ParseException("Null or empty content type string", 0);
		}
		String[] parts = s.split(";");
		String[] types = parts[0].trim().split("/");
		if (types.length != 2 || types[0].trim().isEmpty() || types[1].trim().isEmpty()
			|| types[0].contains(" ") || types[1].trim().contains(" ")) {
			throw new ParseException("Invalid content type string: " + s, 0);
		}
		List<Parameter> params = new ArrayList<>();
		for (int i = 1; i < parts.length; i++) {
			String p = parts[i].trim();
			if (p.isEmpty()) {
				continue;
			}
			int eq = p.indexOf('=');
			if (eq <= 0) {
				throw new ParseException("Invalid content type parameter: " + p, 0);
			}
			String value = p.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			params.add(new Parameter(p.substring(0, eq).trim(), value));
		}
		return new ContentType(types[0].trim(), types[1].trim(), params.toArray(new Parameter[0]));
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getType());
		for (Parameter p: params) {
			sb.append("; ").append(p);
		}
		return sb.toString();
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof ContentType && matches((ContentType)o) && new HashSet<>(params).equals(new HashSet<>(((ContentType)o).params));
	}


	@Override
	public int hashCode() {
		return Objects.hash(getType().toLowerCase(Locale.ROOT), new HashSet<>(params));
	}
}
