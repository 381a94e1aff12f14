// Stand-in for the maker's OpenID Connect SDK class of this name (only the members this project calls).
package com.nimbusds.openid.connect.sdk.claims;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;

/** The at_hash claim (OIDC Core 3.3.2.11). */
public final class AccessTokenHash extends HashClaim {

	public AccessTokenHash(final String value) {
		super(value);
	}

	/** Computes the hash for the given value and ID token JWS algorithm and curve, {@code null} if the algorithm is unsupported. */
	public static AccessTokenHash compute(final AccessToken value, final JWSAlgorithm alg, final Curve crv) {
		String hash = computeValue(value.getValue(), alg, crv);
		return hash != null ? new AccessTokenHash(hash) : null;
	}

	/** Computes the hash for the given token and JWS algorithm. */
	public static AccessTokenHash compute(final AccessToken token, final JWSAlgorithm alg) {
		return compute(token, alg, null);
	}

	/** Returns {@code true} if the claim is required in ID tokens for the response type. */
	public static boolean isRequiredInIDTokenClaims(final ResponseType rt) {
		return rt != null && rt.contains(OIDCResponseTypeValue.ID_TOKEN) && rt.contains(ResponseType.Value.TOKEN);
	}
}
