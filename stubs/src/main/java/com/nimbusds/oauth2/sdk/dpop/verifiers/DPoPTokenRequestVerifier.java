// Stand-in for the maker's OAuth 2.0 SDK class of this name (only the members this project calls).
package com.nimbusds.oauth2.sdk.dpop.verifiers;

import java.net.URI;
import java.util.Objects;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.sdk.Nonce;

/** Verifies DPoP proofs at the token endpoint (RFC 9449 section 5). */
public class DPoPTokenRequestVerifier extends DPoPCommonVerifier {

	/** The JWS algorithms supported for DPoP proofs. */
	public static final Set<JWSAlgorithm> SUPPORTED_JWS_ALGORITHMS = ASYMMETRIC_ALGS;

	private final URI endpoint;

	/**
	 * @param maxClockSkewSeconds Max clock skew for the iat check.
	 * @param maxAgeSeconds       Max proof age, also the replay check lifetime.
	 */
	public DPoPTokenRequestVerifier(final Set<JWSAlgorithm> acceptedAlgs, final URI endpoint, final long maxClockSkewSeconds,
					final long maxAgeSeconds, final SingleUseChecker<DPoPProofUse> singleUseChecker) {
		super(acceptedAlgs, maxClockSkewSeconds, maxAgeSeconds, singleUseChecker);
		this.endpoint = Objects.requireNonNull(endpoint);
	}

	public URI getEndpointURI() { return endpoint; }

	/** Verifies a POST proof for the token endpoint; returns the thumbprint to bind the tokens to. */
	public JWKThumbprintConfirmation verify(final DPoPIssuer issuer, final SignedJWT proof, final Nonce nonce)
		throws InvalidDPoPProofException, JOSEException {
		return verify("POST", endpoint, issuer, proof, null, nonce);
	}
}
