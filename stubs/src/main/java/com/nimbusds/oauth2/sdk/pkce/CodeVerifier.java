// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.pkce;

import com.nimbusds.oauth2.sdk.auth.Secret;

/** PKCE code verifier: 43 to 128 unreserved characters (RFC 7636 section 4.1). */
public final class CodeVerifier extends Secret {

	private static final long serialVersionUID = 1L;

	public static final int MIN_LENGTH = 43;

	public static final int MAX_LENGTH = 128;

	public CodeVerifier(final String value) {
		super(check(value));
	}

	private static String check(final String value) {
		if (value == null || value.length() < MIN_LENGTH) throw new IllegalArgumentException("The code verifier must be at least " + MIN_LENGTH + " characters");
		if (value.length() > MAX_LENGTH) throw new IllegalArgumentException("The code verifier must not be longer than " + MAX_LENGTH + " characters");
		if (!value.matches("[A-Za-z0-9\\-._~]+")) throw new IllegalArgumentException("Illegal char(s) in code verifier, see RFC 7636, section 4.1");
		return value;
	}
}
