// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;

/** The c_hash claim (OIDC Core 3.3.2.11). */
public final class CodeHash extends HashClaim {

	public CodeHash(final String value) {
		super(value);
	}

	/** Computes the hash for the given value and ID token JWS algorithm and curve, {@code null} if the algorithm is unsupported. */
	public static CodeHash compute(final AuthorizationCode value, final JWSAlgorithm alg, final Curve crv) {
		String hash = computeValue(value.getValue(), alg, crv);
		return hash != null ? new CodeHash(hash) : null;
	}

	/** Returns {@code true} if the claim is required in ID tokens for the response type. */
	public static boolean isRequiredInIDTokenClaims(final ResponseType rt) {
		return rt != null && rt.contains(OIDCResponseTypeValue.ID_TOKEN) && rt.contains(ResponseType.Value.CODE);
	}
}
