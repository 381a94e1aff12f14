package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.HashSet;
import java.util.Set;

import net.minidev.json.JSONArray;

/**
 * Collects client information entries into a JSON array
 */
public class JSONArrayAppender implements ClientInformationAppender {
	
	
	/**
	 * The matching OpenID Connect client information records to append to,
	 * one by one, as they are retrieved from the registry.
	 */
	private final JSONArray jsonArray = new JSONArray();
	
	
	/**
	 * Keeps track of the added client IDs.
	 */
	private final Set<ClientID> clientIDS = new HashSet<>();
	
	
	@Override
	public void append(final OIDCClientInformation entry) {
	
		// Null entries and repeated client IDs are skipped, so each client appears at most once in
		// the array.
		if (entry == null || clientIDS.contains(entry.getID())) {
			return;
		}
	
		clientIDS.add(entry.getID());
		jsonArray.add(entry.toJSONObject());
	}
	
	
	/**
	 * Returns the JSON array with the appended client information.
	 *
	 * @return The JSON array.
	 */
	public JSONArray getJSONArray() {
		return jsonArray;
	}
	
	
	/**
	 * Returns the JSON array with the appended client information in a HTTP
	 * response ({@code 200}).
	 *
	 * @return The HTTP response.
	 */
	public HTTPResponse getHTTPResponse() {
	
		HTTPResponse httpResponse = new HTTPResponse(200);
		httpResponse.setEntityContentType(ContentType.APPLICATION_JSON);
		// Client listings may hold credentials, so caching is disabled.
		httpResponse.setCacheControl("no-store");
		httpResponse.setContent(jsonArray.toJSONString());
		return httpResponse;
	}
}
