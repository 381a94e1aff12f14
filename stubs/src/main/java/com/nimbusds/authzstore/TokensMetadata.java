// Stand-in for the maker's authorisation store class of this name (only the members this project calls).
package com.nimbusds.authzstore;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.token.Tokens;


/**
 * The authorisation store's metadata attached to issued tokens (in
 * {@link Tokens#getMetadata()}).
 */
public final class TokensMetadata {

	static final String BASE_AUTHZ = "authzStore.baseAuthz";
	static final String SID_KEY = "authzStore.sidKey";
	static final String ID_TOKEN = "authzStore.idToken";
	static final String ID_TOKEN_SPEC = "authzStore.idTokenSpec";


	public static ReadOnlyBaseAuthorization getBaseAuthorization(final Tokens tokens) {
		return (ReadOnlyBaseAuthorization) tokens.getMetadata().get(BASE_AUTHZ);
	}

	public static void setBaseAuthorization(final Tokens tokens, final ReadOnlyBaseAuthorization authz) {
		put(tokens, BASE_AUTHZ, authz);
	}

	public static Base64URL getSubjectSIDKey(final Tokens tokens) {
		return (Base64URL) tokens.getMetadata().get(SID_KEY);
	}

	public static void setSubjectSIDKey(final Tokens tokens, final Base64URL sidKey) {
		put(tokens, SID_KEY, sidKey);
	}

	public static String getIDTokenString(final Tokens tokens) {
		return (String) tokens.getMetadata().get(ID_TOKEN);
	}

	public static void setIDTokenString(final Tokens tokens, final String idToken) {
		put(tokens, ID_TOKEN, idToken);
	}

	public static IDTokenClaimsSpec getIDTokenClaimsSpec(final Tokens tokens) {
		return (IDTokenClaimsSpec) tokens.getMetadata().get(ID_TOKEN_SPEC);
	}

	public static void setIDTokenClaimsSpec(final Tokens tokens, final IDTokenClaimsSpec spec) {
		put(tokens, ID_TOKEN_SPEC, spec);
	}

	private static void put(final Tokens tokens, final String key, final Object value) {
		if (value != null) {
			tokens.getMetadata().put(key, value);
		} else {
			tokens.getMetadata().remove(key);
		}
	}

	private TokensMetadata() {}
}
