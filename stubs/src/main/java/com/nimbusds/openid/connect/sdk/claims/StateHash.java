// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.oauth2.sdk.id.State;

/** The s_hash claim (OIDC Core 3.3.2.11). */
public final class StateHash extends HashClaim {

	public StateHash(final String value) {
		super(value);
	}

	/** Computes the hash for the given value and ID token JWS algorithm and curve, {@code null} if the algorithm is unsupported. */
	public static StateHash compute(final State value, final JWSAlgorithm alg, final Curve crv) {
		String hash = computeValue(value.getValue(), alg, crv);
		return hash != null ? new StateHash(hash) : null;
	}

}
