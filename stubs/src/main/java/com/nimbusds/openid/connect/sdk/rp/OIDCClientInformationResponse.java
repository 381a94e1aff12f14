// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.rp;

import com.nimbusds.oauth2.sdk.client.ClientInformationResponse;

/** OpenID Connect client information response: 201 for a new registration, else 200 (OIDC Registration 3.2). */
public class OIDCClientInformationResponse extends ClientInformationResponse {

	public OIDCClientInformationResponse(final OIDCClientInformation clientInfo, final boolean isNew) {
		super(clientInfo, isNew);
	}

	public OIDCClientInformation getOIDCClientInformation() {
		return (OIDCClientInformation) getClientInformation();
	}
}
