// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.util.*;

import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.PlainJWT;

/** JWT bearer assertion grant (RFC 7523 section 2.1); the assertion is signed or encrypted, never plain. */
public class JWTBearerGrant extends AuthorizationGrant {

	private final JWT assertion;

	public JWTBearerGrant(final JWT assertion) {
		super(GrantType.JWT_BEARER);
		if (assertion instanceof PlainJWT) throw new IllegalArgumentException("The JWT assertion must not be unsecured (plain)");
		this.assertion = Objects.requireNonNull(assertion);
	}

	/** The parsed assertion, a SignedJWT or an EncryptedJWT. */
	public JWT getJWTAssertion() { return assertion; }

	public JOSEObject getJOSEAssertion() { return (JOSEObject) assertion; }

	public String getAssertion() { return assertion.getParsedString() != null ? assertion.getParsedString() : assertion.serialize(); }

	@Override
	public Map<String, List<String>> toParameters() {
		Map<String, List<String>> p = baseParameters();
		p.put("assertion", Collections.singletonList(getAssertion()));
		return p;
	}

	public static JWTBearerGrant parse(final Map<String, List<String>> params) throws ParseException {
		String s = getRequired(params, "assertion");
		JWT jwt;
		try {
			jwt = JWTParser.parse(s.trim());
		} catch (java.text.ParseException e) {
			String msg = "Invalid JWT assertion: " + e.getMessage();
			throw new ParseException(msg, OAuth2Error.INVALID_GRANT.setDescription(msg), e);
		}
		if (jwt instanceof PlainJWT) throw new ParseException("The JWT assertion must not be unsecured (plain)", OAuth2Error.INVALID_GRANT.setDescription("Unsecured (plain) JWT assertion"));
		return new JWTBearerGrant(jwt);
	}
}
