// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.pkce;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** PKCE code challenge method (RFC 7636 section 4.2). */
public final class CodeChallengeMethod extends Identifier {

	private static final long serialVersionUID = 1L;

	public static final CodeChallengeMethod PLAIN = new CodeChallengeMethod("plain");

	public static final CodeChallengeMethod S256 = new CodeChallengeMethod("S256");

	public CodeChallengeMethod(final String value) { super(value); }

	/** The default when the request names none: plain. */
	public static CodeChallengeMethod getDefault() { return PLAIN; }

	public static CodeChallengeMethod parse(final String value) {
		if (PLAIN.getValue().equals(value)) return PLAIN;
		if (S256.getValue().equals(value)) return S256;
		return new CodeChallengeMethod(value);
	}
}
