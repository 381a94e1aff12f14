// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;


/**
 * An access token created by the store and not yet persisted, with the
 * store's metadata for it.
 */
public class AccessTokenWithMetadata extends AccessToken {

	private static final long serialVersionUID = 1L;

	private final transient Object metadata;


	public AccessTokenWithMetadata(final AccessTokenType type, final String value, final long lifetime, final Scope scope, final Object metadata) {
		super(type, value, lifetime, scope);
		this.metadata = metadata;
	}


	/** The store's metadata of the token. */
	public Object getMetadata() {
		return metadata;
	}
}
