// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk;

import com.nimbusds.oauth2.sdk.ParseException;

/** Display of the authentication and consent UI (OIDC Core 3.1.2.1). */
public enum Display {

	PAGE("page"),
	POPUP("popup"),
	TOUCH("touch"),
	WAP("wap");

	private final String value;

	Display(final String value) {
		this.value = value;
	}

	/** Returns the protocol value. */
	@Override
	public String toString() {
		return value;
	}

	/** Returns the default value. */
	public static Display getDefault() {
		return PAGE;
	}

	/** Parses a protocol value. */
	public static Display parse(final String s) throws ParseException {
		for (Display v: values()) {
			if (v.value.equals(s)) {
				return v;
			}
		}
		throw new ParseException("Invalid display: " + s);
	}
}
