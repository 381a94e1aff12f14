// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.util.*;

/** Client credentials grant (RFC 6749 section 4.4). */
public class ClientCredentialsGrant extends AuthorizationGrant {

	public ClientCredentialsGrant() { super(GrantType.CLIENT_CREDENTIALS); }

	@Override
	public Map<String, List<String>> toParameters() { return baseParameters(); }

	public static ClientCredentialsGrant parse(final Map<String, List<String>> params) throws ParseException {
		if (!GrantType.CLIENT_CREDENTIALS.equals(GrantType.parse(getRequired(params, "grant_type"))))
			throw new ParseException("The grant_type must be client_credentials", OAuth2Error.UNSUPPORTED_GRANT_TYPE);
		return new ClientCredentialsGrant();
	}
}
