// Stand-in for the maker's JOSE library class of this name (only the members this project calls).
package com.nimbusds.jose;

import java.io.Serializable;
import java.text.ParseException;

import com.nimbusds.jose.util.Base64URL;

/** Base of JWS, JWE and unsecured JOSE objects in compact serialisation. */
public abstract class JOSEObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private Payload payload;

	private Base64URL[] parsedParts;

	protected JOSEObject() {}

	public abstract Header getHeader();

	protected void setPayload(final Payload payload) {
		this.payload = payload;
	}

	public Payload getPayload() {
		return payload;
	}

	protected void setParsedParts(final Base64URL... parts) {
		parsedParts = parts;
	}

	/** The original compact string if this object was parsed, else null. */
	public String getParsedString() {
		if (parsedParts == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parsedParts.length; i++) sb.append(i > 0 ? "." : "").append(parsedParts[i]);
		return sb.toString();
	}

	public abstract String serialize();

	/** Splits a compact serialisation into its 3 (JWS, unsecured) or 5 (JWE) parts. */
	public static Base64URL[] split(final String s) throws ParseException {
		if (s == null) throw new ParseException("The JOSE object string must not be null", 0);
		String t = s.trim();
		int dots = 0;
		for (char c : t.toCharArray()) if (c == '.') dots++;
		if (dots != 2 && dots != 4) throw new ParseException("Invalid serialized JOSE object: Unexpected number of Base64URL parts", 0);
		String[] parts = t.split("\\.", -1);
		Base64URL[] out = new Base64URL[parts.length];
		for (int i = 0; i < parts.length; i++) {
			if (!parts[i].matches("[A-Za-z0-9_-]*")) throw new ParseException("Invalid Base64URL part " + (i + 1), 0);
			out[i] = new Base64URL(parts[i]);
		}
		if (out[0].toString().isEmpty()) throw new ParseException("Empty JOSE header", 0);
		return out;
	}
}
