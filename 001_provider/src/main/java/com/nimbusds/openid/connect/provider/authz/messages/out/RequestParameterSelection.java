/*
 * Picks a named subset of an authorisation request's parameters for output. toJSONObject converts
 * the whole request to JSON through AuthorizationSession, then keeps only the entries whose keys
 * appear in the name set.
 */
package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.openid.connect.provider.authz.session.AuthorizationSession;

import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;

public class RequestParameterSelection {

	
	/**
	 * The authorisation request.
	 */
	private final AuthorizationRequest request;
	
	
	/**
	 * The parameter names to output.
	 */
	private final Set<String> paramNames;
	
	
	public RequestParameterSelection(final AuthorizationRequest request,
		 	         	         final Set<String> paramNames) {
		
		assert request != null;
		this.request = request;
		
		assert paramNames != null;
		this.paramNames = paramNames;
	}
	
	
	public JSONObject toJSONObject() {
		
		JSONObject allParams = AuthorizationSession.toJSONObject(request);
		JSONObject selection = new JSONObject();
		
		// Matching is by exact key. A name with no matching request parameter produces nothing:
		// names {scope, foo} against a request with scope and client_id yield only scope.
		for (Map.Entry<String, Object> en: allParams.entrySet()) {
			if (paramNames.contains(en.getKey())) {
				selection.put(en.getKey(), en.getValue());
			}
		}
		
		return selection;
	}
}
