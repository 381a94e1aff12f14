// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.dpop.verifiers;

import java.net.URI;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.sdk.Nonce;

/** Verifies DPoP proofs with DPoP-bound access tokens at protected resources (RFC 9449 section 7). */
public class DPoPProtectedResourceRequestVerifier extends DPoPCommonVerifier {

	public DPoPProtectedResourceRequestVerifier(final Set<JWSAlgorithm> acceptedAlgs, final long maxClockSkewSeconds,
						    final long maxAgeSeconds, final SingleUseChecker<DPoPProofUse> singleUseChecker) {
		super(acceptedAlgs, maxClockSkewSeconds, maxAgeSeconds, singleUseChecker);
	}

	/**
	 * Verifies the proof (including the ath of the token) and that its key
	 * matches the token's cnf "jkt".
	 */
	public void verify(final String method, final URI uri, final DPoPIssuer issuer, final SignedJWT proof, final DPoPAccessToken accessToken,
			   final JWKThumbprintConfirmation cnf, final Nonce nonce)
		throws InvalidDPoPProofException, AccessTokenValidationException, JOSEException {
		if (accessToken == null) throw new AccessTokenValidationException("Missing DPoP access token");
		if (cnf == null) throw new AccessTokenValidationException("The access token has no DPoP JWK thumbprint confirmation");
		JWKThumbprintConfirmation proofCnf = verify(method, uri, issuer, proof, accessToken, nonce);
		if (!proofCnf.equals(cnf)) throw new AccessTokenValidationException("The DPoP proof JWK doesn't match the JWK SHA-256 thumbprint confirmation");
	}
}
