// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.ciba;

import java.util.*;

import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;

/** CIBA grant (OpenID Connect CIBA Core section 10.1). */
public class CIBAGrant extends AuthorizationGrant {

	private final AuthRequestID authRequestID;

	public CIBAGrant(final AuthRequestID authRequestID) {
		super(GrantType.CIBA);
		this.authRequestID = Objects.requireNonNull(authRequestID);
	}

	public AuthRequestID getAuthRequestID() { return authRequestID; }

	@Override
	public Map<String, List<String>> toParameters() {
		Map<String, List<String>> p = baseParameters();
		p.put("auth_req_id", Collections.singletonList(authRequestID.getValue()));
		return p;
	}

	public static CIBAGrant parse(final Map<String, List<String>> params) throws ParseException {
		return new CIBAGrant(new AuthRequestID(getRequired(params, "auth_req_id")));
	}
}
