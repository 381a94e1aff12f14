// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.pkce;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;

/** PKCE code challenge (RFC 7636 section 4.2). */
public final class CodeChallenge extends Identifier {

	private static final long serialVersionUID = 1L;

	private CodeChallenge(final String value) { super(value); }

	/** Computes the challenge of a verifier: plain or S256 = BASE64URL(SHA256(ASCII(verifier))). */
	public static CodeChallenge compute(final CodeChallengeMethod method, final CodeVerifier verifier) {
		if (CodeChallengeMethod.PLAIN.equals(method)) return new CodeChallenge(verifier.getValue());
		if (CodeChallengeMethod.S256.equals(method)) {
			try {
				byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getValue().getBytes(StandardCharsets.US_ASCII));
				return new CodeChallenge(Base64URL.encode(hash).toString());
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		throw new IllegalArgumentException("Unsupported code challenge method: " + method);
	}

	/** Parses a code challenge: 43 to 128 unreserved characters. */
	public static CodeChallenge parse(final String value) throws ParseException {
		if (value == null || value.length() < CodeVerifier.MIN_LENGTH || value.length() > CodeVerifier.MAX_LENGTH || !value.matches("[A-Za-z0-9\\-._~]+"))
			throw new ParseException("Invalid code challenge", OAuth2Error.INVALID_REQUEST.setDescription("Invalid code_challenge"));
		return new CodeChallenge(value);
	}
}
