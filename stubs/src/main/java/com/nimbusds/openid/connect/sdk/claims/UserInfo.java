// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

import java.util.Map;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;

/** UserInfo claims set (OIDC Core 5.1, 5.3.2). */
public class UserInfo extends ClaimsSet {

	/** Creates a new UserInfo claims set with the given subject. */
	public UserInfo(final Subject sub) {
		setClaim("sub", sub);
	}

	/** Creates a UserInfo claims set from a JSON object; the sub claim is required. */
	public UserInfo(final Map<String, Object> json) throws ParseException {
		super(json);
		if (getStringClaim("sub") == null) {
			throw new ParseException("Missing or invalid sub claim");
		}
	}
}
