// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.dpop.verifiers;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;

/** The issuer (client) of DPoP proofs, scoping their jti replay check. */
public final class DPoPIssuer extends Identifier {

	private static final long serialVersionUID = 1L;

	public DPoPIssuer(final String value) { super(value); }

	public DPoPIssuer(final ClientID clientID) { super(clientID.getValue()); }
}
