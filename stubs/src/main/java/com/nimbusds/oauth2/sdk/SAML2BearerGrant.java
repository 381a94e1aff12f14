// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.util.*;

import com.nimbusds.jose.util.Base64URL;

/** SAML 2.0 bearer assertion grant (RFC 7522 section 2.1); the assertion is Base64URL-encoded XML. */
public class SAML2BearerGrant extends AuthorizationGrant {

	private final Base64URL assertion;

	public SAML2BearerGrant(final Base64URL assertion) {
		super(GrantType.SAML2_BEARER);
		this.assertion = Objects.requireNonNull(assertion);
	}

	public Base64URL getSAML2Assertion() { return assertion; }

	public String getAssertion() { return assertion.toString(); }

	@Override
	public Map<String, List<String>> toParameters() {
		Map<String, List<String>> p = baseParameters();
		p.put("assertion", Collections.singletonList(assertion.toString()));
		return p;
	}

	public static SAML2BearerGrant parse(final Map<String, List<String>> params) throws ParseException {
		String s = getRequired(params, "assertion").trim();
		if (!s.matches("[A-Za-z0-9_-]+=*")) throw new ParseException("The SAML 2.0 assertion must be Base64URL-encoded",
			OAuth2Error.INVALID_GRANT.setDescription("Invalid SAML 2.0 assertion: Not Base64URL-encoded"));
		return new SAML2BearerGrant(new Base64URL(s));
	}
}
