// Stand-in for the maker's subject session store class of this name (only the members this project calls).
package com.nimbusds.sessionstore.rest;

import jakarta.ws.rs.core.Response;

import net.minidev.json.JSONObject;

import com.nimbusds.sessionstore.SessionQuotaException;


/**
 * Error responses of the session store web API.
 */
public final class WebAPIErrorResponse {


	/**
	 * Returns a 403 response with a JSON error object for an exhausted
	 * subject session quota.
	 */
	public static Response exhaustedSessionQuota(final SessionQuotaException e) {
		JSONObject o = new JSONObject();
		o.put("error", "exhausted_session_quota");
		o.put("error_description", "Forbidden: " + e.getMessage());
		return Response.status(Response.Status.FORBIDDEN)
			.type("application/json")
			.entity(o.toJSONString())
			.build();
	}


	private WebAPIErrorResponse() {}
}
