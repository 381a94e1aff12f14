// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.assurance.request;

import java.util.Collection;

import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;

/** A verified claims request with a typed verification element (OpenID Connect for Identity Assurance 1.0, 6). */
public class VerifiedClaimsSetRequest extends ClaimsSetRequest {

	private final VerificationSpec verification;

	public VerifiedClaimsSetRequest(final Collection<ClaimsSetRequest.Entry> entries, final VerificationSpec verification) {
		super(entries);
		this.verification = verification;
	}

	public VerificationSpec getVerification() {
		return verification;
	}
}
