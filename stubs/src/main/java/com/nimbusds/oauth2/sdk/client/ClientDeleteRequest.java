// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.client;

import java.net.URI;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ProtectedResourceRequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

/** Client delete request (RFC 7592 section 2.3) at the client configuration URI; the registration access token is optional here. */
public class ClientDeleteRequest extends ProtectedResourceRequest {

	public ClientDeleteRequest(final URI uri, final BearerAccessToken accessToken) { super(uri, accessToken); }

	public static ClientDeleteRequest parse(final HTTPRequest request) throws ParseException {
		request.ensureMethod(HTTPRequest.Method.DELETE);
		return new ClientDeleteRequest(request.getURI(), parseOptionalBearerToken(request));
	}
}
