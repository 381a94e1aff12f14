// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.net.URI;
import java.util.*;

import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;

/** Authorisation code grant (RFC 6749 section 4.1.3) with optional PKCE verifier (RFC 7636 section 4.5). */
public class AuthorizationCodeGrant extends AuthorizationGrant {

	private final AuthorizationCode code;
	private final URI redirectURI;
	private final CodeVerifier codeVerifier;

	public AuthorizationCodeGrant(final AuthorizationCode code, final URI redirectURI) { this(code, redirectURI, null); }

	public AuthorizationCodeGrant(final AuthorizationCode code, final URI redirectURI, final CodeVerifier codeVerifier) {
		super(GrantType.AUTHORIZATION_CODE);
		this.code = Objects.requireNonNull(code);
		this.redirectURI = redirectURI;
		this.codeVerifier = codeVerifier;
	}

	public AuthorizationCode getAuthorizationCode() { return code; }

	public URI getRedirectionURI() { return redirectURI; }

	public CodeVerifier getCodeVerifier() { return codeVerifier; }

	@Override
	public Map<String, List<String>> toParameters() {
		Map<String, List<String>> p = baseParameters();
		p.put("code", Collections.singletonList(code.getValue()));
		if (redirectURI != null) p.put("redirect_uri", Collections.singletonList(redirectURI.toString()));
		if (codeVerifier != null) p.put("code_verifier", Collections.singletonList(codeVerifier.getValue()));
		return p;
	}

	/**
	 * Unlike the SDK, whose parse rejects a missing grant_type or one other than
	 * authorization_code, this stub never reads grant_type, so any map with a non-blank code
	 * parses as an authorization code grant.
	 */
	public static AuthorizationCodeGrant parse(final Map<String, List<String>> params) throws ParseException {
		AuthorizationCode code = new AuthorizationCode(getRequired(params, "code"));
		URI redirectURI = parseURI(params, "redirect_uri");
		String v = MultivaluedMapUtils.getFirstValue(params, "code_verifier");
		CodeVerifier verifier = null;
		if (v != null && !v.isEmpty()) {
			try {
				verifier = new CodeVerifier(v);
			} catch (IllegalArgumentException e) {
				throw new ParseException(e.getMessage(), OAuth2Error.INVALID_GRANT.setDescription(e.getMessage()), e);
			}
		}
		return new AuthorizationCodeGrant(code, redirectURI, verifier);
	}
}
