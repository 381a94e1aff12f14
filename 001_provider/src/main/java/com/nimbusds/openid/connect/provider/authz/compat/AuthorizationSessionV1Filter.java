/*
 * Rewrites a V1 authorisation session request JSON object into the newer shape, but only when it
 * carries a scope, by moving a top-level issue_refresh_token value into a nested refresh_token
 * object.
 */
package com.nimbusds.openid.connect.provider.authz.compat;

import net.minidev.json.JSONObject;

public class AuthorizationSessionV1Filter extends CompatibilityFilter {


	@Override
	public JSONObject rewrite(final JSONObject requestJSON) {

		if (! requestJSON.containsKey("scope"))
			return requestJSON;

		// Copying into a new object keeps the caller's object unchanged by the remove below.
		JSONObject rewrittenRequestJSON = new JSONObject();
		rewrittenRequestJSON.putAll(requestJSON);

		if (requestJSON.containsKey("issue_refresh_token")) {

			// Rewrite "issue_refresh_token": true/false to "refresh_token" { "issue": true/false }
			JSONObject refreshTokenSpec = new JSONObject();
			refreshTokenSpec.put("issue", rewrittenRequestJSON.remove("issue_refresh_token"));
			rewrittenRequestJSON.put("refresh_token", refreshTokenSpec);
		}

		return rewrittenRequestJSON;
	}
}
