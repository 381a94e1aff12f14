// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.util.*;

import com.nimbusds.oauth2.sdk.token.RefreshToken;

/** Refresh token grant (RFC 6749 section 6). */
public class RefreshTokenGrant extends AuthorizationGrant {

	private final RefreshToken refreshToken;

	public RefreshTokenGrant(final RefreshToken refreshToken) {
		super(GrantType.REFRESH_TOKEN);
		this.refreshToken = Objects.requireNonNull(refreshToken);
	}

	public RefreshToken getRefreshToken() { return refreshToken; }

	@Override
	public Map<String, List<String>> toParameters() {
		Map<String, List<String>> p = baseParameters();
		p.put("refresh_token", Collections.singletonList(refreshToken.getValue()));
		return p;
	}

	public static RefreshTokenGrant parse(final Map<String, List<String>> params) throws ParseException {
		return new RefreshTokenGrant(new RefreshToken(getRequired(params, "refresh_token")));
	}
}
