// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.assurance.request;

import net.minidev.json.JSONObject;

/** The verification element of a verified claims request (OpenID Connect for Identity Assurance 1.0, 6.2). */
public class VerificationSpec {

	private final JSONObject json;

	public VerificationSpec(final JSONObject json) {
		this.json = json != null ? json : new JSONObject();
	}

	public JSONObject toJSONObject() {
		return new JSONObject(json);
	}
}
