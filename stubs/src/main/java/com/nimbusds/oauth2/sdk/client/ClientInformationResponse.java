// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.client;

import java.util.Objects;

import com.nimbusds.oauth2.sdk.SuccessResponse;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/** Client information response: 201 for a new registration, 200 for a read / update (RFC 7591, 7592). */
public class ClientInformationResponse extends ClientRegistrationResponse implements SuccessResponse {

	private final ClientInformation clientInfo;
	private final boolean isNew;

	public ClientInformationResponse(final ClientInformation clientInfo, final boolean isNew) {
		this.clientInfo = Objects.requireNonNull(clientInfo);
		this.isNew = isNew;
	}

	public ClientInformation getClientInformation() { return clientInfo; }

	@Override
	public boolean indicatesSuccess() { return true; }

	@Override
	public HTTPResponse toHTTPResponse() {
		HTTPResponse r = new HTTPResponse(isNew ? HTTPResponse.SC_CREATED : HTTPResponse.SC_OK);
		r.setHeader("Content-Type", HTTPResponse.JSON_CONTENT_TYPE);
		r.setCacheControl("no-store");
		r.setPragma("no-cache");
		r.setContent(clientInfo.toJSONObject().toJSONString());
		return r;
	}
}
