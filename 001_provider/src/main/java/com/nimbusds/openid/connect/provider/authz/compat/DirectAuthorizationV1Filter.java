/*
 * Rewrites every V1 direct authorisation request JSON object by moving a top-level
 * issue_refresh_token value into a nested refresh_token object, with no scope check gating it.
 */
package com.nimbusds.openid.connect.provider.authz.compat;

import net.minidev.json.JSONObject;

/**
 * Normalises incoming V1 direct authorisation requests.
 */
public class DirectAuthorizationV1Filter extends CompatibilityFilter {


	@Override
	public JSONObject rewrite(final JSONObject requestJSON) {

		JSONObject rewrittenRequestJSON = new JSONObject();
		rewrittenRequestJSON.putAll(requestJSON);

		if (requestJSON.containsKey("issue_refresh_token")) {

			// Rewrite "issue_refresh_token": true/false to "refresh_token" { "issue": true/false }
			JSONObject refreshTokenSpec = new JSONObject();
			// The remove returns the old value, so {"issue_refresh_token": true} becomes
			// {"refresh_token": {"issue": true}} with the old key gone.
			refreshTokenSpec.put("issue", rewrittenRequestJSON.remove("issue_refresh_token"));
			rewrittenRequestJSON.put("refresh_token", refreshTokenSpec);
		}

		return rewrittenRequestJSON;
	}
}
