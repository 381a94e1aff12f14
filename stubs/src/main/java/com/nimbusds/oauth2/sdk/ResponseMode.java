// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk;

import com.nimbusds.oauth2.sdk.id.Identifier;

/** Authorisation response mode (OAuth 2.0 Multiple Response Types, Form Post, JARM). */
public final class ResponseMode extends Identifier {

	private static final long serialVersionUID = 1L;

	public static final ResponseMode QUERY = new ResponseMode("query");
	public static final ResponseMode FRAGMENT = new ResponseMode("fragment");
	public static final ResponseMode FORM_POST = new ResponseMode("form_post");
	public static final ResponseMode QUERY_JWT = new ResponseMode("query.jwt");
	public static final ResponseMode FRAGMENT_JWT = new ResponseMode("fragment.jwt");
	public static final ResponseMode FORM_POST_JWT = new ResponseMode("form_post.jwt");
	public static final ResponseMode JWT = new ResponseMode("jwt");

	public ResponseMode(final String value) { super(value); }

	/**
	 * Resolves the effective response mode: the explicit mode ("jwt"
	 * expanded per JARM), else the default for the response type
	 * (fragment when tokens are returned, else query).
	 */
	public static ResponseMode resolve(final ResponseMode mode, final ResponseType type) {
		boolean frontChannelTokens = type != null && (type.contains(ResponseType.Value.TOKEN) || type.contains(ResponseType.ID_TOKEN_VALUE));
		if (mode != null) {
			if (JWT.equals(mode)) return frontChannelTokens ? FRAGMENT_JWT : QUERY_JWT;
			return mode;
		}
		return frontChannelTokens ? FRAGMENT : QUERY;
	}
}
