// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.dpop.verifiers;

import java.util.Objects;

import com.nimbusds.oauth2.sdk.id.JWTID;

/** A DPoP proof use for the replay check: issuer, proof jti and max age in seconds. */
public final class DPoPProofUse {

	private final DPoPIssuer issuer;
	private final JWTID jti;
	private final long maxAge;

	public DPoPProofUse(final DPoPIssuer issuer, final JWTID jti, final long maxAge) {
		this.issuer = Objects.requireNonNull(issuer);
		this.jti = Objects.requireNonNull(jti);
		this.maxAge = maxAge;
	}

	public DPoPIssuer getIssuer() { return issuer; }

	public JWTID getJWTID() { return jti; }

	/** How long (seconds) the use must be remembered. */
	public long getMaxAge() { return maxAge; }

	@Override
	public boolean equals(final Object o) {
		return o instanceof DPoPProofUse && issuer.equals(((DPoPProofUse) o).issuer) && jti.equals(((DPoPProofUse) o).jti);
	}

	@Override
	public int hashCode() { return Objects.hash(issuer, jti); }
}
