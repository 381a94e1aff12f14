// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import com.nimbusds.oauth2.sdk.ParseException;

/** Subject identifier type (OIDC Core 8). */
public enum SubjectType {

	PAIRWISE("pairwise"),
	PUBLIC("public");

	private final String value;

	SubjectType(final String value) {
		this.value = value;
	}

	/** Returns the protocol value. */
	@Override
	public String toString() {
		return value;
	}

	/** Parses a protocol value. */
	public static SubjectType parse(final String s) throws ParseException {
		for (SubjectType v: values()) {
			if (v.value.equals(s)) {
				return v;
			}
		}
		throw new ParseException("Invalid subject type: " + s);
	}
}
