// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import java.util.*;

import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;

/** Resource owner password credentials grant (RFC 6749 section 4.3). */
public class ResourceOwnerPasswordCredentialsGrant extends AuthorizationGrant {

	private final String username;
	private final Secret password;

	public ResourceOwnerPasswordCredentialsGrant(final String username, final Secret password) {
		super(GrantType.PASSWORD);
		this.username = Objects.requireNonNull(username);
		this.password = Objects.requireNonNull(password);
	}

	public String getUsername() { return username; }

	public Secret getPassword() { return password; }

	@Override
	public Map<String, List<String>> toParameters() {
		Map<String, List<String>> p = baseParameters();
		p.put("username", Collections.singletonList(username));
		p.put("password", Collections.singletonList(password.getValue()));
		return p;
	}

	public static ResourceOwnerPasswordCredentialsGrant parse(final Map<String, List<String>> params) throws ParseException {
		String username = getRequired(params, "username");
		String password = MultivaluedMapUtils.getFirstValue(params, "password");
		if (password == null) throw missing("password");
		return new ResourceOwnerPasswordCredentialsGrant(username, new Secret(password));
	}
}
