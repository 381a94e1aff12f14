// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.rp;

import com.nimbusds.oauth2.sdk.ParseException;

/** Client application type (OIDC Registration 2). */
public enum ApplicationType {

	NATIVE("native"),
	WEB("web");

	private final String value;

	ApplicationType(final String value) {
		this.value = value;
	}

	/** Returns the protocol value. */
	@Override
	public String toString() {
		return value;
	}

	/** Returns the default value. */
	public static ApplicationType getDefault() {
		return WEB;
	}

	/** Parses a protocol value. */
	public static ApplicationType parse(final String s) throws ParseException {
		for (ApplicationType v: values()) {
			if (v.value.equals(s)) {
				return v;
			}
		}
		throw new ParseException("Invalid application type: " + s);
	}
}
